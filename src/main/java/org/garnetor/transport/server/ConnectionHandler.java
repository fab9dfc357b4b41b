/*
 * Callback interface a transport calls with one ServerConnection per received request, chosen by
 * the request's method; each handler may fail with IOException.
 */
package org.garnetor.transport.server;

import java.io.IOException;

/**
 * Answers the requests that a transport receives.
 */
public interface ConnectionHandler {

    void handleGet(ServerConnection connection) throws IOException;

    void handlePost(ServerConnection connection) throws IOException;

    void handlePut(ServerConnection connection) throws IOException;

    void handleDelete(ServerConnection connection) throws IOException;
}
