/*
 * Starts the pinger daemon with given servlet-context parameters and checks what it does from
 * outside. With a port set, a local HTTP server records the request the daemon sends. Without a
 * port, snapshots of threads taken by name before and after startup show that no ping thread
 * appeared.
 */
package com.ixretia.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixretia.util.TestContexts;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.junit.Test;

public class IxretiaServerPingerDaemonTest {

    /**
     * The daemon instance is dropped after contextInitialized, so contextDestroyed is never called
     * by these tests.
     */
    private static void initialize(Map<String, String> params) {
        new IxretiaServerPingerDaemon().contextInitialized(new ServletContextEvent(
                TestContexts.create(params, new HashMap<>(), null, new ArrayList<>())));
    }

    /**
     * Matches the exact thread name; callers compare two snapshots so threads already running do
     * not count.
     */
    private static Set<Thread> pingThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Ixretia Server ping thread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void fetchesThePingServiceWsdl() throws Exception {
        BlockingQueue<String> requested = new ArrayBlockingQueue<>(10);
        // Port 0 lets the system pick a free port, which is read back below for the daemon's port
        // parameter.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends no body; only the request line is recorded.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("wasp.servlet.httpport", String.valueOf(server.getAddress().getPort()));
            params.put("wasp.servlet.context", "wasp");
            params.put("ping.after.seconds", "1");
            initialize(params);

            // poll gives null after 20 seconds with no request, so the test fails instead of
            // hanging; the path carries the configured context name.
            assertEquals("GET /wasp/PingService/wsdl", requested.poll(20, TimeUnit.SECONDS));
        } finally {
            // Stopping with no delay frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void startsNoThreadWithoutAPort() {
        Set<Thread> before = pingThreads();
        Map<String, String> params = new HashMap<>();
        params.put("wasp.servlet.context", "wasp");
        initialize(params);
        Set<Thread> started = pingThreads();
        // Removing the earlier snapshot leaves only threads that this initialize call started.
        started.removeAll(before);
        assertTrue(started.isEmpty());
    }
}
