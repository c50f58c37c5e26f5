/*
 * Starts a manager with an httpPort in its map and reads the page served at that port's root. It
 * checks that the page lists the project name, the queue, its connection type and the name of a
 * running worker. After removeTask ends the worker, the queue row stays but the worker row is
 * gone.
 */
package org.dorridex;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.dorridex.hand.HandClient;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.FieldFactory;
import org.junit.Test;

public class MonitorPageTest {

    static String page(int port) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
            // The "\A" delimiter makes next() return the whole stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void pageListsQueuesAndRunningWorkers() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the manager can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SystemManager manager = new SystemManager();
        manager.setProjectName("monitor-demo");
        manager.setMapzz(Collections.<Object, Object>singletonMap("httpPort", String.valueOf(port)));
        manager.setTask(Collections.singletonList(RecordingTask.task("mon-q", 1)));
        manager.systemInit();
        for (int i = 0; i < 3; i++) {
            HandClient.ts("mon-q").sendData(i);
            assertNotNull(RecordingTask.next("mon-q"));
        }
        // Read after three items were executed, so the worker is known to be in threadRun.
        String worker = FieldFactory.threadRun.get("mon-q").iterator().next().getName();

        String html = page(port);
        assertTrue(html.contains("monitor-demo"));
        assertTrue(html.contains("<td title=mon-q>mon-q</td>"));
        assertTrue(html.contains("LinkedBlockingQueue"));
        assertTrue(html.contains("<td>" + worker + "</td>"));

        assertTrue(SystemManager.removeTask("mon-q"));
        // Waits until threadSize no longer holds the queue, which marks the worker as ended,
        // before reading the page again.
        while (FieldFactory.threadSize.containsKey("mon-q")) {
            Thread.sleep(10);
        }
        html = page(port);
        assertTrue(html.contains("<td title=mon-q>mon-q</td>"));
        assertFalse(html.contains("<td>" + worker + "</td>"));
    }
}
