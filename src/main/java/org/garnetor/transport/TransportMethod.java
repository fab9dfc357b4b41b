package org.garnetor.transport;

/**
 * Request methods a transport can serve.
 */
public enum TransportMethod {
    POST, GET, PUT, DELETE;

    /**
     * Returns the method for a servlet request's method name, or null for any other name.
     */
    public static TransportMethod fromString(String name) {
        TransportMethod[] methods = values();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].name().equals(name)) {
                return methods[i];
            }
        }
        return null;
    }
}
