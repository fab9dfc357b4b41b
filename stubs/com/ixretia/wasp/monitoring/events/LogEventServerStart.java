/*
 * Stand-in for the web-services runtime: the event of a server start.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventServerStart {
}
