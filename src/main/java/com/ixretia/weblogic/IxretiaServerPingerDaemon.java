/*
 * Pings the application's own PingService WSDL over HTTP once the servlet context starts.
 * contextInitialized builds the URL from the host name and context init parameters. It then hands
 * the URL to a background daemon thread. That thread waits an initial delay and retries the
 * request at fixed intervals until one succeeds or the attempt budget runs out.
 */
package com.ixretia.weblogic;

import com.ixretia.util.ServletUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class IxretiaServerPingerDaemon implements ServletContextListener {

    private static final int DEFAULT_DELAY = 5000;
    private static final int DEFAULT_SLEEP_TIME = 30000;
    private static final int COUNT_OF_ATTEMPTS = 10;

    public void contextInitialized(ServletContextEvent event) {
        final ServletContext ctx = event.getServletContext();
        final String host = ServletUtil.getRealHostName();
        final String port = ctx.getInitParameter("wasp.servlet.httpport");
        final String mapping = ctx.getInitParameter("wasp.servlet.mapping");
        final String context = ctx.getInitParameter("wasp.servlet.context");
        final String time = ctx.getInitParameter("ping.after.seconds");
        int temp = DEFAULT_SLEEP_TIME;
        if (time != null) {
            try {
                // Seconds are converted to milliseconds, so a value of 45 gives 45000; a
                // non-numeric value leaves the 30000 ms default in place.
                temp = Integer.parseInt(time) * 1000;
            } catch (NumberFormatException ignore) {}
        } else {
            temp = DEFAULT_SLEEP_TIME;
        }
        final int sleepTime = temp;
        // With context "app" and mapping "/ws" the path becomes "app/ws"; an empty or absent
        // mapping leaves just the context.
        final String contextPath = (((mapping != null) && !mapping.equals("")) ? (context + mapping) : context);
        // Without a port or a context path no URL can be built, so no thread is started.
        if (port == null || port.equals("") || contextPath == null || contextPath.equals("")) {
            return;
        }

        // log the URL that will be pinged
        ctx.log("[IxretiaServerPingerDaemon] pingURL=" + "http://" + host + ":" + port +
                "/" + contextPath + "/PingService/wsdl");

        // run server pinger upon a separate thread
        Thread pingThread = new Thread(new Runnable() {
            public void run() {
                int realCountOfAttempts;

                // wait sleepTime before the first attempt
                synchronized (this) {
                    try {
                        wait(sleepTime);
                    } catch (InterruptedException ignore) {}
                    realCountOfAttempts = 1;
                }

                // keep trying to get WSDL from Server until the attempt counter reaches COUNT_OF_ATTEMPTS
                while (realCountOfAttempts != COUNT_OF_ATTEMPTS) {
                    try {
                        // The counter starts at 1 and is raised before each request, so the loop
                        // makes at most nine requests, at counts 2 through 10.
                        realCountOfAttempts++;

                        URL url = new URL("http://" + host + ":" + port +
                                "/" + contextPath + "/PingService/wsdl");
                        URLConnection connection = url.openConnection();
                        connection.setDoInput(true);
                        InputStream input = connection.getInputStream();
                        try {
                            // The whole WSDL body is drained and discarded; only a response that
                            // reads without an exception counts as success.
                            while (input.read() != -1) {
                                // ignore;
                            }
                        } finally {
                            input.close();
                        }

                        // ping is sucessfull, break loop
                        break;
                    } catch (Exception e) {
                        // wait before the next attempt
                        synchronized (this) {
                            try {
                                // Any failure, from building the URL to reading the body, lands
                                // here and pauses DEFAULT_DELAY (5 seconds) before the next try.
                                wait(DEFAULT_DELAY);
                            } catch (InterruptedException ignore) {}
                        }
                    }
                }
            }
        }, "Ixretia Server ping thread");
        // As a daemon thread, the pinger does not keep the JVM alive if the server shuts down
        // while it is still waiting or retrying.
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /**
     * Nothing is stopped here; the ping thread is left to finish on its own or end with the JVM.
     */
    public void contextDestroyed(ServletContextEvent event) {}
}
