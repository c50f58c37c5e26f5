/*
 * Serves a self-contained HTML status page through the JDK's built-in HTTP server, built from
 * FieldFactory's shared maps. handle makes one pass over threadStatus, the per-queue sets of
 * threads listed as sleeping. For each queue it reads the size and source type from queueMap, the
 * worker count from threadSize, and the running threads from threadRun, with each running thread's
 * last run time and rate taken from lastRunTime and secondFlow by thread name. That pass fills
 * three row buffers. These are spliced into a fixed page with header totals from threadCount and
 * inline CSS, and written as UTF-8. formatRunTime turns epoch milliseconds into a readable
 * timestamp or a placeholder.
 */
package org.dorridex.listener.httpclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorridex.datasource.DataConnection;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.FieldFactory;

/**
 * One handle call builds and sends the whole page. The only state kept between calls is the cached
 * project name.
 */
public class HttpHandlerShow implements HttpHandler {
    /**
     * Static, so one cached title serves every instance of the handler. Once it is set, later
     * changes to SystemManager.projectName do not show on the page.
     */
    private static String projectName;

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // In com.sun.net.httpserver a response length of 0 means an arbitrary length sent chunked,
        // so headers can go out before the body size is known. The status is fixed at 200 before
        // any of the data is read.
        httpExchange.sendResponseHeaders(200, 0);
        OutputStream os = httpExchange.getResponseBody();
        // The title is computed on the first request. A null name becomes the default label, and
        // longer names are cut to 14 characters, e.g. "abcdefghijklmnop" (16) becomes
        // "abcdefghijklmn", while a 10-character name is kept whole.
        if (projectName == null) {
            String project = SystemManager.projectName;
            projectName = (project == null ? "默认" : project.substring(0, project.length() > 14 ? 14 : project.length()));
        }
        // The rows follow threadStatus, so a queue with no entry here gets no row at all. Each key
        // here must also have entries in queueMap and threadRun, because both are dereferenced
        // without a null check.
        Map<String, Set<Thread>> threadStatus = FieldFactory.threadStatus;
        // Sum of the sleeping threads across all queues. It is used for the Waiting figure and
        // subtracted from threadCount for the Running figure.
        int sleepThread = 0;
        // sb collects one summary row per queue, waiting collects a panel per queue that has
        // sleeping threads, and running collects one row per running thread. All three fill in the
        // same iteration order.
        StringBuilder sb = new StringBuilder();
        StringBuilder waiting = new StringBuilder();
        StringBuilder running = new StringBuilder();
        for (Map.Entry<String, Set<Thread>> entry : threadStatus.entrySet()) {
            String key = entry.getKey();
            DataConnection connection = FieldFactory.queueMap.get(key);
            Long size = connection.size(key);
            Set<Thread> value = entry.getValue();
            AtomicInteger count = FieldFactory.threadSize.get(key);
            // A queue with no counter shows 0 workers. The running column is workers minus
            // sleepers, e.g. 5 workers with 2 sleeping shows 3.
            Integer workerCount = count == null ? 0 : count.get();
            // Read once so the sleeping column and the total both use the same count for this
            // queue.
            int sleepCount = value.size();
            String dataSourceType = connection.getDataSourceType();
            // Summary row columns: queue name (also used as the cell's title attribute), item
            // count, data source type, running threads, sleeping threads.
            sb.append("        <tr>\n")
                    .append("          <td title=").append(key).append(">").append(key).append("</td>\n")
                    .append("          <td>").append(size).append("</td>\n")
                    .append("          <td>").append(dataSourceType).append("</td>\n")
                    .append("          <td>").append(workerCount - sleepCount).append("</td>\n")
                    .append("          <td>").append(sleepCount).append("</td>\n")
                    .append("        </tr>\n");
            // Add this queue's sleepers to the page-wide total.
            sleepThread+=sleepCount;
            // Queues with no sleeping threads add no panel. Each panel is styled as a 25%-wide
            // floated block in the worker-plate area.
            if (value.size() != 0) {
                waiting.append("    <div class=\"plate\">\n")
                        .append("      <table border=\"1\">\n")
                        .append("        <thead>\n")
                        .append("          <th>休眠队列名称</th>\n")
                        .append("          <th>休眠线程名称</th>\n")
                        .append("        </tr>\n")
                        .append("        </thead>\n")
                        .append("        <tbody>\n");
                // One row per sleeping thread, pairing the queue name with the thread name.
                for (Thread thread : value) {
                    waiting.append("        <tr>\n")
                            .append("          <td>").append(key).append("</td>\n")
                            .append("          <td>").append(thread.getName()).append("</td>\n")
                            .append("        </tr>\n");
                }
                // Close the panel's table and its wrapper div before the next queue is processed.
                waiting.append("        </tbody>\n")
                        .append("      </table>\n")
                        .append("    </div>\n");
            }
            // Per-thread figures are looked up by thread name, so two running threads with the
            // same name would show the same time and rate.
            Set<Thread> threads = FieldFactory.threadRun.get(key);
            for (Thread thread : threads) {
                String name = thread.getName();
                // A missing run time shows as the placeholder from formatRunTime. A missing rate
                // is a null Long, which StringBuilder writes as the text "null".
                Long lastRunTime = FieldFactory.lastRunTime.get(name);
                Long secondFlow = FieldFactory.secondFlow.get(name);
                running.append("        <tr>\n")
                        .append("          <td>").append(key).append("</td>\n")
                        .append("          <td>").append(thread.getName()).append("</td>\n")
                        .append("          <td>").append(formatRunTime(lastRunTime)).append("</td>\n")
                        .append("          <td>").append(secondFlow).append("</td>\n")
                        .append("        </tr>\n");
            }
        }
        // Read after the loop, so the total and the Running figure come from a separate read of
        // shared state. For example, 10 threads with 3 sleeping gives Running 7.
        int threadCount = FieldFactory.threadCount.get();
        // Page order: the title with the three header counts, then the left summary table from sb,
        // then the right running-thread table, then the sleeping panels, then the inline CSS. The
        // text is encoded as UTF-8 to match the declared meta charset and the non-ASCII labels.
        os.write((
                "<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "<head>\n" +
                        "  <meta charset=\"UTF-8\">\n" +
                        "  <title>Title</title>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "<div class=\"box\">\n" +
                        "  <div class=\"form-head\">\n" +
                        "    <div class=\"head-title\">\n" +
                        "      <div class=\"title\" style=\"overflow:hidden;\">"+ projectName +"-工作线程监控</div>\n" +
                        "    </div>\n" +
                        "    <div class=\"head-box\">\n" +
                        "      <div class=\"head-box-count\">\n" +
                        "        <div class=\"total\">运行线程总数:"+ threadCount +"</div>\n" +
                        "      </div>\n" +
                        "      <div class=\"head-box-left\">\n" +
                        "        <div class=\"running\">Running : "+ (threadCount - sleepThread) +"</div>\n" +
                        "      </div>\n" +
                        "      <div class=\"head-box-right\">\n" +
                        "        <div class=\"waiting\">Waiting : "+sleepThread+"</div>\n" +
                        "      </div>\n" +
                        "    </div>\n" +
                        "  </div>\n" +
                        "  <div class=\"queue-size\">\n" +
                        "    <div class=\"queue-left\">\n" +
                        "      <table border=\"1\">\n" +
                        "        <thead>\n" +
                        "        <tr>\n" +
                        "          <th>队列名</th>\n" +
                        "          <th>数据量</th>\n" +
                        "          <th>队列类型</th>\n" +
                        "          <th>运行线程</th>\n" +
                        "          <th>休眠线程</th>\n" +
                        "        </tr>\n" +
                        "        </thead>\n" +
                        "        <tbody>\n" +
                        sb.toString()+
                        "        </tbody>\n" +
                        "      </table>\n" +
                        "    </div>\n" +
                        "    <div class=\"queue-right\">\n" +
                        "\n" +
                        "      <table border=\"1\">\n" +
                        "        <thead>\n" +
                        "        <tr>\n" +
                        "          <th>数据队列名</th>\n" +
                        "          <th>运行中线程</th>\n" +
                        "          <th>唤醒时间</th>\n" +
                        "          <th>执行速度(次/s)</th>\n" +
                        "        </tr>\n" +
                        "        </thead>\n" +
                        "        <tbody>\n" +
                        running.toString() +
                        "        </tbody>\n" +
                        "      </table>\n" +
                        "    </div>\n" +
                        "  </div>\n" +
                        "  <div class=\"worker-plate\">\n" +
                        waiting.toString() +
                        "  </div>\n" +
                        "  <style>\n" +
                        "    body {\n" +
                        "      background-color: white;\n" +
                        "    }\n" +
                        "\n" +
                        "    table, tbody {\n" +
                        "      display: block;\n" +
                        "      height: 195px;\n" +
                        "      border: 0;\n" +
                        "      border-spacing: 0;\n" +
                        "      border-collapse: collapse;\n" +
                        "      cursor: default;\n" +
                        "    }\n" +
                        "\n" +
                        "    tbody {\n" +
                        "      height: 577px;\n" +
                        "      overflow-y: scroll;\n" +
                        "    }\n" +
                        "\n" +
                        "    table thead,\n" +
                        "    tbody tr {\n" +
                        "      display: table;\n" +
                        "      width: 100%;\n" +
                        "      table-layout: fixed;\n" +
                        "    }\n" +
                        "\n" +
                        "    table thead {\n" +
                        "      width: calc(100% - 0em)\n" +
                        "    }\n" +
                        "\n" +
                        "    table thead th {\n" +
                        "      background: #84acde;\n" +
                        "      width: 20%;\n" +
                        "    }\n" +
                        "\n" +
                        "    table tbody td {\n" +
                        "      width: 20%;\n" +
                        "      font-size: 14px;\n" +
                        "      overflow:scroll;\n" +
                        "      text-align: center;\n" +
                        "    }\n" +
                        "\n" +
                        "    ::-webkit-scrollbar {\n" +
                        "      width: 2px; /*对垂直流动条有效*/\n" +
                        "      height: 2px; /*对水平流动条有效*/\n" +
                        "    }\n" +
                        "\n" +
                        "    /*定义滚动条的轨道颜色、内阴影及圆角*/\n" +
                        "    ::-webkit-scrollbar-track {\n" +
                        "      -webkit-box-shadow: inset 0 0 6px rgba(0, 0, 0, .3);\n" +
                        "      background-color: #3eecff;\n" +
                        "      border-radius: 3px;\n" +
                        "    }\n" +
                        "\n" +
                        "    /*定义滑块颜色、内阴影及圆角*/\n" +
                        "    ::-webkit-scrollbar-thumb {\n" +
                        "      border-radius: 7px;\n" +
                        "      -webkit-box-shadow: inset 0 0 6px rgba(0, 0, 0, .3);\n" +
                        "      background-color: #E8E8E8;\n" +
                        "    }\n" +
                        "\n" +
                        "    /*定义两端按钮的样式*/\n" +
                        "    ::-webkit-scrollbar-button {\n" +
                        "      background-color: #aff5ff;\n" +
                        "    }\n" +
                        "\n" +
                        "    /*定义右下角汇合处的样式*/\n" +
                        "    ::-webkit-scrollbar-corner {\n" +
                        "      background: #aff5ff;\n" +
                        "    }\n" +
                        "\n" +
                        "    .box {\n" +
                        "      width: 95%;\n" +
                        "      height: auto;\n" +
                        "      margin: 0 auto;\n" +
                        "      border-radius: 5px;\n" +
                        "      outline: 1px solid #aff5ff;\n" +
                        "    }\n" +
                        "\n" +
                        "    .form-head {\n" +
                        "      width: 100%;\n" +
                        "      height: 200px;\n" +
                        "      margin: 0 auto 3px auto;\n" +
                        "      border-radius: 5px;\n" +
                        "    }\n" +
                        "\n" +
                        "    .head-title {\n" +
                        "      width: 100%;\n" +
                        "      height: 40px;\n" +
                        "      outline: 1px solid #b4b4b4;\n" +
                        "      margin-bottom: 3px;\n" +
                        "      border-bottom: 1px dotted #b4b4b4;\n" +
                        "      border-radius: 5px;\n" +
                        "      background-color: white;\n" +
                        "      font-size: 18px;\n" +
                        "      font-weight: 500;\n" +
                        "      font-family: Candara;\n" +
                        "    }\n" +
                        "\n" +
                        "    .title {\n" +
                        "      width: 400px;\n" +
                        "      height: inherit;\n" +
                        "      text-align: center;\n" +
                        "      line-height: 40px;\n" +
                        "      margin: 0 auto;\n" +
                        "    }\n" +
                        "\n" +
                        "    .head-box {\n" +
                        "      width: 100%;\n" +
                        "      height: 158px;\n" +
                        "      border-radius: 5px;\n" +
                        "      background-color: #2f79ff;\n" +
                        "    }\n" +
                        "\n" +
                        "    .head-box-count {\n" +
                        "      width: 100%;\n" +
                        "      height: 50px;\n" +
                        "      margin: 0 auto;\n" +
                        "      border-bottom: 1px dotted #feffff;\n" +
                        "    }\n" +
                        "\n" +
                        "    .total {\n" +
                        "      width: 100%;\n" +
                        "      height: inherit;\n" +
                        "      text-align: center;\n" +
                        "      line-height: 50px;\n" +
                        "      font-weight: 900;\n" +
                        "      font-size: 25px;\n" +
                        "      color: white;\n" +
                        "    }\n" +
                        "\n" +
                        "    .head-box-left {\n" +
                        "      width: 50%;\n" +
                        "      height: 108px;\n" +
                        "      float: left;\n" +
                        "    }\n" +
                        "\n" +
                        "    .running {\n" +
                        "      width: 100%;\n" +
                        "      height: inherit;\n" +
                        "      text-align: center;\n" +
                        "      line-height: 108px;\n" +
                        "      font-weight: 900;\n" +
                        "      font-size: 25px;\n" +
                        "      color: lawngreen;\n" +
                        "    }\n" +
                        "\n" +
                        "    .waiting {\n" +
                        "      width: 100%;\n" +
                        "      height: inherit;\n" +
                        "      text-align: center;\n" +
                        "      line-height: 108px;\n" +
                        "      font-weight: 900;\n" +
                        "      font-size: 25px;\n" +
                        "      color: orange;\n" +
                        "    }\n" +
                        "\n" +
                        "    .head-box-right {\n" +
                        "      width: 50%;\n" +
                        "      height: 108px;\n" +
                        "      float: right;\n" +
                        "    }\n" +
                        "\n" +
                        "    .queue-size {\n" +
                        "      width: 100%;\n" +
                        "      height: 600px;\n" +
                        "      margin: 4px auto 0 auto;\n" +
                        "      outline: 1px solid blanchedalmond;\n" +
                        "      background-color: white;\n" +
                        "      border-radius: 5px;\n" +
                        "    }\n" +
                        "\n" +
                        "    .queue-left {\n" +
                        "      width: 50%;\n" +
                        "      height: inherit;\n" +
                        "      float: left;\n" +
                        "    }\n" +
                        "\n" +
                        "    .queue-right {\n" +
                        "      width: 50%;\n" +
                        "      height: inherit;\n" +
                        "      float: right;\n" +
                        "    }\n" +
                        "\n" +
                        "    .worker-plate {\n" +
                        "      width: 100%;\n" +
                        "      height: auto;\n" +
                        "      margin: 0 auto;\n" +
                        "    }\n" +
                        "\n" +
                        "    .plate {\n" +
                        "      width: 25%;\n" +
                        "      height: 600px;\n" +
                        "      float: left;\n" +
                        "      outline: 1px solid orange;\n" +
                        "    }\n" +
                        "  </style>\n" +
                        "</div>\n" +
                        "</body>\n" +
                        "</html>\n").getBytes("utf-8"));
        // Closing the response body ends the chunked response and completes the exchange. Without
        // it the client would keep waiting for more data.
        os.close();
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone, e.g. 0
     * becomes "1970-01-01 00:00:00" under UTC. A null input or any formatting failure returns
     * "--/--/--".
     */
    private String formatRunTime(Long runTime) {
        if (runTime == null) {
            return "--/--/--";
        }
        try {
            // SimpleDateFormat keeps mutable state, so a new instance per call keeps concurrent
            // requests from sharing one formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(new Date(runTime));
        } catch (Exception e) {
            return "--/--/--";
        }
    }
}
