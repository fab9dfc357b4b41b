package org.garnetor.transport.client;

/**
 * Connection opened by a transport to call a remote endpoint.
 */
public interface ClientConnection {
}
