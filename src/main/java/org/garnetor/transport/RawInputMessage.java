package org.garnetor.transport;

import java.io.InputStream;

/**
 * Input message whose body is read from a stream.
 */
public abstract class RawInputMessage implements InputMessage {

    protected InputStream in;

    protected RawInputMessage(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    /**
     * Parses the string header, or returns -1 when it is missing.
     */
    public int getIntHeader(String name) {
        String value = getStringHeader(name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }
}
