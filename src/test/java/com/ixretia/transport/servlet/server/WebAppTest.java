/*
 * Starts one embedded Jetty server for the class with the application under /wasp, then sends real
 * HTTP requests and checks the text the runtime answers. The request helper writes an optional
 * text/xml body, requires status 200 and reads the whole answer as UTF-8.
 */
package com.ixretia.transport.servlet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixretia.util.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs src/main/webapp with its own web.xml under /wasp in Jetty, as a container loads it.
 */
public class WebAppTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void startJetty() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binding to loopback with the connector's default port 0 lets the system choose a free
        // port, which getLocalPort reads after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new WebAppContext("src/main/webapp", "/wasp"));
        server.start();
        // base is built only after server.start, because the chosen port is known only once the
        // connector is open.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/wasp";
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        server.stop();
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Checking for 200 before reading makes an error answer fail here rather than as an
        // IOException from getInputStream.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[2048];
            for (int n; (n = in.read(buffer)) != -1;) {
                answer.write(buffer, 0, n);
            }
        }
        return new String(answer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void answersGetAndPostThroughTheRuntime() throws Exception {
        // The expected endpoint uses the machine's real host name and port 8080, not the loopback
        // address and chosen port the test connects to.
        String endpoint = "endpoint: http://" + ServletUtil.getRealHostName()
                + ":8080/wasp/PingService/wsdl";

        String get = request("GET", "/PingService/wsdl", null);
        assertTrue(get, get.contains("method: GET"));
        assertTrue(get, get.contains("local path: /PingService/wsdl"));
        assertTrue(get, get.contains(endpoint));

        String post = request("POST", "/PingService/wsdl", "<ping/>");
        assertTrue(post, post.contains("method: POST"));
        assertTrue(post, post.contains(endpoint));
        // The request body is echoed last, so the answer must end with it.
        assertTrue(post, post.endsWith("body: <ping/>"));
    }
}
