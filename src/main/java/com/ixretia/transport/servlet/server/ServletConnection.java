/*
 * Adapts one servlet request and response pair to the transport server connection interface.
 * Construction wraps the request body and the response stream in ServletRequest and
 * ServletResponse, which become the input and output messages; callers can replace either through
 * the setters. getURI builds an Endpoint from the servlet request on its first call and caches it.
 * It applies the configured host and port overrides and strips the context path, plus the optional
 * mapping prefix, from the request URI. Method and client address are read from the servlet
 * request on each call.
 */
package com.ixretia.transport.servlet.server;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ServerConnection;

/**
 * HTTP server connection.
 */
public class ServletConnection implements ServerConnection {
    /**
     * Kept apart from the wrapped input message so that URI, method and client address still come
     * from the servlet request after setInputMessage replaces it.
     */
    protected HttpServletRequest servletRequest = null;

    protected InputMessage request = null;

    protected OutputMessage response = null;

    /**
     * Null until the first getURI call, which fills it; later calls return the same endpoint.
     */
    protected Endpoint endpoint = null;

    protected String servletHostname = null;

    protected Integer servletHTTPPort = null;

    protected Integer servletHTTPSPort = null;

    /**
     * Path prefix between the context path and the service location; null means no prefix is
     * stripped or added.
     */
    protected String waspServletMapping = null;

    public ServletConnection(
        HttpServletRequest request,
        HttpServletResponse response,
        String servletHostname,
        Integer servletHTTPPort,
        Integer servletHTTPSPort) throws IOException {
        // Passes a null mapping, so getURI strips only the context path.
        init(request, response, servletHostname, servletHTTPPort, servletHTTPSPort, null);
    }

    /**
     * Constructor with waspServletMapping handling
     * 
     * @param request
     * @param response
     * @param servletHostname
     * @param servletHTTPPort
     * @param servletHTTPSPort
     * @param waspServletMapping
     * @throws IOException
     */
    public ServletConnection(
        HttpServletRequest request,
        HttpServletResponse response,
        String servletHostname,
        Integer servletHTTPPort,
        Integer servletHTTPSPort,
        String waspServletMapping)
        throws IOException {
        init(request, response, servletHostname, servletHTTPPort, servletHTTPSPort, waspServletMapping);
    }

    /**
     * Initialize all required fields
     * 
     * @param request
     * @param response
     * @param servletHostname
     * @param servletHTTPPort
     * @param servletHTTPSPort
     * @param waspServletMapping
     * @throws IOException
     */
    private void init(
        HttpServletRequest request,
        HttpServletResponse response,
        String servletHostname,
        Integer servletHTTPPort,
        Integer servletHTTPSPort,
        String waspServletMapping)
        throws IOException {
        servletRequest = request;
        // Both wrappers fetch the servlet input and output streams here, which is why the
        // constructors declare IOException.
        this.request = new ServletRequest(request);
        this.response = new ServletResponse(response);
        this.servletHostname = servletHostname;
        this.servletHTTPPort = servletHTTPPort;
        this.servletHTTPSPort = servletHTTPSPort;
        this.waspServletMapping = waspServletMapping;
    }

    public URI getURI() {
        if (endpoint == null) {
            String location;
            // Count of leading URI characters to drop. For example, context "/app" and mapping
            // "/wasp" give 9, so "/app/wasp/svc/Echo" becomes the location "/svc/Echo".
            int length = servletRequest.getContextPath().length();
            if (waspServletMapping != null) {
                length += waspServletMapping.length();
            }
            // With a root context and no mapping the count is 0, and the whole request URI is the
            // location.
            if (length > 0) {
                location = servletRequest.getRequestURI().substring(length);
            } else {
                location = servletRequest.getRequestURI();
            }

            // Determine hostname
            String hostname = servletRequest.getServerName();
            // A configured hostname replaces the server name reported by the container.
            if (servletHostname != null) {
                hostname = servletHostname;
            }

            // Determine port
            int port = servletRequest.getServerPort();

            // The override is chosen by scheme: the HTTP port only for http and the HTTPS port
            // only for https. Other schemes, or a null override, keep the container's port.
            if ("http".equalsIgnoreCase(servletRequest.getScheme()) && servletHTTPPort != null) {
                port = servletHTTPPort.intValue();
            } else if ("https".equalsIgnoreCase(servletRequest.getScheme()) && servletHTTPSPort != null) {
                port = servletHTTPSPort.intValue();
            }

            // With a mapping, the base path is the context path plus the mapping, matching the
            // prefix that was cut from the location.
            if (waspServletMapping == null) {
                endpoint =
                    new Endpoint(
                        servletRequest.getScheme(),
                        servletRequest.getRemoteUser(),
                        hostname,
                        port,
                        servletRequest.getContextPath(),
                        location);
            } else {
                endpoint =
                    new Endpoint(
                        servletRequest.getScheme(),
                        servletRequest.getRemoteUser(),
                        hostname,
                        port,
                        servletRequest.getContextPath() + waspServletMapping,
                        location);
            }

            // The query string is copied only when the request has one.
            if (servletRequest.getQueryString() != null) {
                endpoint.setQuery(servletRequest.getQueryString());
            }

            // Each parameter name that has values is copied onto the endpoint. For form posts, the
            // servlet container may read the request body to supply these parameters.
            Enumeration params = servletRequest.getParameterNames();
            if (params != null) {
                while (params.hasMoreElements()) {
                    String name = (String) params.nextElement();
                    String[] values = servletRequest.getParameterValues(name);
                    if (values != null) {
                        endpoint.setParameters(name, values);
                    }
                }
            }

        }
        return endpoint;
    }

    public String getClientAddress() {
        return servletRequest.getRemoteAddr();
    }

    public TransportMethod getMethod() {
        // Parsed from the servlet method name on each call; not cached.
        return TransportMethod.fromString(servletRequest.getMethod());
    }

    public InputMessage getInputMessage() {
        return request;
    }

    /**
     * Only changes what getInputMessage returns; getURI and getMethod keep using servletRequest.
     */
    public void setInputMessage(InputMessage message) {
        request = message;
    }

    public OutputMessage getOutputMessage() {
        return response;
    }

    /**
     * Only changes what getOutputMessage returns; the servlet response is not touched.
     */
    public void setOutputMessage(OutputMessage message) {
        response = message;
    }
}
