/*
 * Shows how a caller sets up the library: two tasks with two PrintWorker threads each, one set
 * directly and one inside a TaskGroup. Values for the workers' AutoBond fields come from the task,
 * group and manager maps. After systemInit it sends a plain string, a JSON order, a batch, a
 * failing item and a copied map, and the workers print what they get.
 */
package org.dorridex.example;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dorridex.annotate.AutoBond;
import org.dorridex.hand.HandClient;
import org.dorridex.handler.RunnableTask;
import org.dorridex.pojo.FlowTask;
import org.dorridex.pojo.Task;
import org.dorridex.pojo.TaskGroup;
import org.dorridex.systemhandler.SystemManager;

/**
 * How a caller uses the library: one Task, one TaskGroup, workers that print what they get.
 * Run with: mvn -q test-compile exec:java   (stop with Ctrl+C)
 */
public class Example {

    /**
     * Serializable, as copying data between queues requires.
     */
    public static class Order implements Serializable {
        public String id;
        public int amount;

        @Override
        public String toString() {
            return "Order{id=" + id + ", amount=" + amount + "}";
        }
    }

    public static class PrintWorker extends RunnableTask {
        /**
         * Filled from the maps: the "orders" queue gets label "orders", and "audit" gets label
         * "audit" plus weight 5 from its group. Both get region "east" from the manager.
         */
        @AutoBond(defaultString = "worker")
        private String label;
        @AutoBond(defaultInt = 1)
        private int weight;
        @AutoBond
        private String region;

        @Override
        protected FlowTask execute(FlowTask flowTask) throws Exception {
            Object data = flowTask.getData();
            // "fail" throws, so tryException prints the message instead of the normal line.
            if ("fail".equals(data)) {
                throw new IllegalStateException("cannot handle " + data);
            }
            // A string starting with "{" is read as JSON into an Order; for example, the second
            // send becomes id o-1 with amount 42.
            if (data instanceof String && ((String) data).startsWith("{")) {
                data = flowTask.getData(Order.class);
            }
            System.out.println("[" + label + ", weight " + weight + ", " + region + "] "
                    + flowTask.getQueueName() + " got " + data);
            return flowTask;
        }

        @Override
        protected void tryException(Exception e, FlowTask flowTask) {
            System.out.println("[" + label + "] tryException: " + e.getMessage());
        }
    }

    private static Task task(String queueName, Map<String, Object> mapzz) {
        Task task = new Task();
        task.setQueueName(queueName);
        task.setExecuteTask(PrintWorker.class.getName());
        task.setThreadSize(2);
        task.setMapzz(mapzz);
        return task;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("label", "orders");
        Map<String, Object> groupMap = new HashMap<>();
        groupMap.put("weight", 5);
        TaskGroup group = new TaskGroup();
        group.setTasks(Collections.singletonList(task("audit", new HashMap<>(Collections.singletonMap("label", "audit")))));
        group.setMapzz(groupMap);

        Map<Object, Object> managerMap = new HashMap<>();
        managerMap.put("region", "east");
        // httpPort turns on the monitor page; here it is an Integer, while MonitorPageTest passes
        // a String.
        managerMap.put("httpPort", 8089);
        SystemManager manager = new SystemManager();
        manager.setProjectName("example");
        manager.setMapzz(managerMap);
        manager.setTask(Collections.singletonList(task("orders", orderMap)));
        manager.setTaskGroups(Collections.singletonList(group));
        manager.systemInit();
        System.out.println("monitor page: http://127.0.0.1:8089/");

        HandClient orders = HandClient.ts("orders");
        orders.sendData("a plain string");
        orders.sendData("{\"id\":\"o-1\",\"amount\":42}");
        orders.sendDataBatch(Arrays.asList("batch 1", "batch 2", "batch 3"));
        orders.sendData("fail");
        // The map is sent as a copy, which works because HashMap is Serializable.
        HandClient.ts("audit").sendCopyData(new HashMap<>(Collections.singletonMap("copied", true)));
    }
}
