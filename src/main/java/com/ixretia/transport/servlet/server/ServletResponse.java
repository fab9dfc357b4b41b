/*
 * Writes an outgoing message to a servlet response. The body goes through the superclass over the
 * servlet output stream, while status, headers and content type are set directly on the response.
 * setStatusCode records whether the status allows a body, and flush and close skip the stream when
 * it does not.
 */
package com.ixretia.transport.servlet.server;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.garnetor.transport.RawOutputMessage;

/**
 * Servlet implementation of {@link org.garnetor.transport.OutputMessage}.
 */
public class ServletResponse extends RawOutputMessage {

    protected HttpServletResponse response;

    private boolean closed = false;

    /**
     * Starts true, so a response with no explicit status is flushed and closed normally.
     */
    private boolean hasBody = true;

    public ServletResponse(HttpServletResponse response) throws IOException {
        super(response.getOutputStream());
        this.response = response;
    }

    public HttpServletResponse getServletResponse() {
        return response;
    }

    /**
     * For example, 101, 204 and 304 clear hasBody, while 200 or 500 set it; a later call can set
     * it again.
     */
    public void setStatusCode(int sc) {
        // 304, 204 and 1xx responses carry no body
        hasBody = (sc != 304) && (sc != 204) && (sc < 100 || sc >= 200);

        response.setStatus(sc);
    }

    public void setStringHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public void setContentType(String type) {
        response.setContentType(type);
    }

    public void flush() throws IOException {
        if (hasBody) {
            super.flush();
        }
    }

    public void close() throws IOException {
        // Without a body the stream stays open and closed stays false, so a later close after a
        // body-bearing status still closes it.
        if (!closed && hasBody) {
            response.getOutputStream().close();
            closed = true;
        }
    }

}
