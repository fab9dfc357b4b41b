/*
 * Wraps the java.util.logging Logger of a given name and forwards messages at INFO or WARNING
 * through logp, passing the logger's name as the source class and no source method.
 */
package com.garnetor.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger that hands its messages on to java.util.logging.
 */
public class Category {

    private final Logger logger;

    private Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void info(String message) {
        logger.logp(Level.INFO, logger.getName(), null, message);
    }

    public void warn(String message) {
        logger.logp(Level.WARNING, logger.getName(), null, message);
    }
}
