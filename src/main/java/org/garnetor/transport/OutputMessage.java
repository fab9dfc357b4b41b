package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Message sent by a transport: its status, headers and body.
 */
public interface OutputMessage {

    void setStatusCode(int sc);

    void setStringHeader(String name, String value);

    void setContentType(String type);

    OutputStream getOutputStream();

    void flush() throws IOException;

    void close() throws IOException;
}
