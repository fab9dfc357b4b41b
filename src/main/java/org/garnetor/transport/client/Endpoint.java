/*
 * Holds the parts of an endpoint address and joins them back into a URL string, serving as the URI
 * that transports compare and return. It can be built from explicit parts, by parsing a URL with
 * java.net.URL, or by copying a base's server parts with a new path. Context path and path stay
 * separate so a transport can tell which part it serves, while toExternalForm joins them again.
 */
package org.garnetor.transport.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.URI;

/**
 * A URL split into scheme, user, host, port, context path, path, query and parameters. A port of
 * -1 means none was given.
 */
public class Endpoint implements URI {

    private String scheme;
    private String user;
    private String host;
    private int port;
    private String contextPath;
    private String path;
    private String query;
    private String fragment;
    private Map parameters = new HashMap();

    public Endpoint(String scheme, String user, String host, int port, String contextPath,
            String path) {
        this(scheme, user, host, port, contextPath, path, null, null);
    }

    public Endpoint(String scheme, String user, String host, int port, String contextPath,
            String path, String query, String fragment) {
        this.scheme = scheme;
        this.user = user;
        this.host = host;
        this.port = port;
        this.contextPath = contextPath;
        this.path = path;
        this.query = query;
        this.fragment = fragment;
    }

    /**
     * Parses the URL. The context path is empty and the URL's path becomes the path.
     */
    public Endpoint(String url) throws MalformedURLException {
        // java.net.URL reports a missing port as -1 and missing user info, query or fragment as
        // null, which are exactly the values toExternalForm leaves out.
        URL parsed = new URL(url);
        scheme = parsed.getProtocol();
        user = parsed.getUserInfo();
        host = parsed.getHost();
        port = parsed.getPort();
        contextPath = "";
        path = parsed.getPath();
        query = parsed.getQuery();
        fragment = parsed.getRef();
    }

    /**
     * Takes the base's scheme, user, host, port and context path with the given path.
     */
    public Endpoint(Endpoint base, String path) {
        // Query, fragment and parameters are not taken from the base.
        this(base.scheme, base.user, base.host, base.port, base.contextPath, path);
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setParameters(String name, String[] values) {
        parameters.put(name, values);
    }

    public String toExternalForm() {
        StringBuffer buffer = new StringBuffer().append(scheme).append("://");
        if (user != null) {
            buffer.append(user).append('@');
        }
        buffer.append(host);
        if (port >= 0) {
            buffer.append(':').append(port);
        }
        if (contextPath != null) {
            buffer.append(contextPath);
        }
        buffer.append(path);
        if (query != null) {
            buffer.append('?').append(query);
        }
        if (fragment != null) {
            buffer.append('#').append(fragment);
        }
        return buffer.toString();
    }
}
