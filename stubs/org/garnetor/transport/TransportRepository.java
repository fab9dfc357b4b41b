/*
 * Stand-in for the web-services runtime: keeps its transports and answers their requests by
 * echoing what the runtime would see of each.
 */
package org.garnetor.transport;

import com.garnetor.debug.Category;
import com.ixretia.wasp.webservice.CallContextImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.Context;

public class TransportRepository {

    private static Category log = Category.getCategory("org.garnetor.transport");

    private final Map transports = new HashMap();

    private final ConnectionHandler handler = new ConnectionHandler() {
        public void handleGet(ServerConnection connection) throws IOException {
            handle(connection);
        }

        public void handlePost(ServerConnection connection) throws IOException {
            handle(connection);
        }

        public void handlePut(ServerConnection connection) throws IOException {
            handle(connection);
        }

        public void handleDelete(ServerConnection connection) throws IOException {
            handle(connection);
        }
    };

    /**
     * Keeps the transport under its name and hands it the runtime's connection handler.
     */
    public synchronized void addTransport(String name, String scheme, Transport transport) {
        transports.put(name, transport);
        transport.setHandler(handler);
        log.info("Registered transport " + name + " for scheme " + scheme);
    }

    /**
     * Answers 200 with the method, URI, local path, absolute endpoints and the echoed request
     * body, or 404 when the servlet does not serve the URI.
     */
    private static void handle(ServerConnection connection) throws IOException {
        ThreadLocal holder = (ThreadLocal) Context.getInstance("threadlocal:ServletData");
        Transport servlet = (Transport) ((CallContextImpl.ServletData) holder.get()).servlet;
        String localPath = servlet.getLocalPath(connection.getURI());
        log.info(connection.getMethod() + " " + localPath + " from "
                + connection.getClientAddress());

        OutputMessage response = connection.getOutputMessage();
        if (localPath == null) {
            response.setStatusCode(404);
            response.close();
            return;
        }
        StringBuffer body = new StringBuffer()
                .append("method: ").append(connection.getMethod()).append('\n')
                .append("uri: ").append(connection.getURI().toExternalForm()).append('\n')
                .append("local path: ").append(localPath).append('\n');
        Endpoint[] endpoints = servlet.getAbsolutePath(localPath);
        for (int i = 0; i < endpoints.length; i++) {
            body.append("endpoint: ").append(endpoints[i].toExternalForm()).append('\n');
        }
        body.append("body: ").append(read(connection.getInputMessage().getInputStream()));

        response.setStatusCode(200);
        response.setContentType("text/plain");
        response.getOutputStream().write(body.toString().getBytes("UTF-8"));
        response.flush();
        response.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
