package org.garnetor.transport;

/**
 * Address of a transport endpoint, split into scheme, host, port, context path and path.
 */
public interface URI {

    String getScheme();

    String getHost();

    int getPort();

    String getContextPath();

    String getPath();

    String toExternalForm();
}
