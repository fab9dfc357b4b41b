package org.garnetor.transport;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * A transport that the runtime registers and hands its requests to through a ConnectionHandler.
 */
public interface Transport {

    void load(Configurable config);

    void start(URI endpoint) throws TransportStartException;

    void stop();

    boolean isStarted();

    /**
     * Sets the handler of incoming requests and returns the previous one.
     */
    ConnectionHandler setHandler(ConnectionHandler handler);

    Set getMethods();

    ClientConnection newConnection(URI endpoint, TransportMethod method, Map properties);

    int getType();

    /**
     * Returns the part of the URI served below this transport, or null when it is not served here.
     */
    String getLocalPath(URI endpoint);

    /**
     * Returns the absolute endpoints under which the local path is reachable.
     */
    Endpoint[] getAbsolutePath(String path) throws MalformedURLException;
}
