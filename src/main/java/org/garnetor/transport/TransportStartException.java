package org.garnetor.transport;

/**
 * Thrown when a transport cannot be started.
 */
public class TransportStartException extends Exception {

    public TransportStartException(Throwable cause) {
        super(cause);
    }
}
