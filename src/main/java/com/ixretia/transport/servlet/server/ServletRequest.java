/*
 * Exposes an incoming servlet request as a raw input message. The body stream goes to the
 * superclass, while headers and content type are read from the servlet request itself. Header
 * names are collected into a set on first use and cached, and close closes the servlet input
 * stream at most once.
 */
package com.ixretia.transport.servlet.server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.garnetor.transport.RawInputMessage;

/**
 * Servlet implementation of {@link org.garnetor.transport.InputMessage}.
 */
public class ServletRequest extends RawInputMessage {

    protected HttpServletRequest request = null;

    /**
     * Filled on the first getHeaderNames call and returned unchanged afterwards, so headers are
     * enumerated only once.
     */
    private Set headerNames = null;

    private boolean closed = false;

    public ServletRequest(HttpServletRequest request) throws IOException {
        super(request.getInputStream());
        this.request = request;
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }

    public int getStatusCode() throws IOException {
        // The status code travels in the x-wasp-sc request header and is parsed by the inherited
        // integer header lookup.
        return getIntHeader("x-wasp-sc");
    }

    public Set getHeaderNames() {
        if (this.headerNames == null) {
            Enumeration headerNames = request.getHeaderNames();

            this.headerNames = new HashSet(13);

            while (headerNames.hasMoreElements()) {
                this.headerNames.add(headerNames.nextElement());
            }
        }

        return this.headerNames;
    }

    public String getStringHeader(String name) {
        return request.getHeader(name);
    }

    public String getContentType() {
        return request.getContentType();
    }

    public void close() throws IOException {
        // The flag makes repeated close calls no-ops.
        if (!closed) {
            request.getInputStream().close();
            closed = true;
        }
    }
}
