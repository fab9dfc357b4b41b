package org.ixretia.getopt.manager;

/**
 * Unchecked exception that ends option processing, alone or around a checked cause.
 */
public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
