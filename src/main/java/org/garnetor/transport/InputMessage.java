package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Message received by a transport: its headers and its body.
 */
public interface InputMessage {

    int getStatusCode() throws IOException;

    Set getHeaderNames();

    String getStringHeader(String name);

    int getIntHeader(String name);

    String getContentType();

    InputStream getInputStream();

    void close() throws IOException;
}
