/*
 * Stand-in for the web-services runtime: its internal error, thrown by Wasp.init.
 */
package org.garnetor.wasp;

public class WaspInternalException extends Exception {
}
