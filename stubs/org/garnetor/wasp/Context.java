/*
 * Stand-in for the web-services runtime: its registry of shared instances, looked up by name.
 */
package org.garnetor.wasp;

import org.garnetor.transport.TransportRepository;

public final class Context {

    private static final TransportRepository REPOSITORY = new TransportRepository();

    private static final ThreadLocal SERVLET_DATA = new ThreadLocal();

    private Context() {
    }

    /**
     * Returns the runtime's one transport repository, the one ServletData thread local, or null
     * for any other name.
     */
    public static Object getInstance(String name) {
        if ("org.garnetor.transport.TransportRepository".equals(name)) {
            return REPOSITORY;
        }
        if ("threadlocal:ServletData".equals(name)) {
            return SERVLET_DATA;
        }
        return null;
    }
}
