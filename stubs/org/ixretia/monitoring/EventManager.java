/*
 * Stand-in for the web-services runtime: its monitoring events, which are only logged.
 */
package org.ixretia.monitoring;

import com.garnetor.debug.Category;

public final class EventManager {

    private static Category log = Category.getCategory("org.ixretia.monitoring");

    private EventManager() {
    }

    public static void fireEvent(Object event) {
        log.info("Event fired: " + event.getClass().getName());
    }
}
