package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output message whose body is written to a stream.
 */
public abstract class RawOutputMessage implements OutputMessage {

    protected OutputStream out;

    protected RawOutputMessage(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void flush() throws IOException {
        out.flush();
    }
}
