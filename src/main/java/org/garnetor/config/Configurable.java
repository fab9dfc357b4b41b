package org.garnetor.config;

/**
 * Configuration handed to a component when it is loaded.
 */
public interface Configurable {
}
