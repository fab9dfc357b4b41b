/*
 * Stand-in for the web-services runtime: starts and stops it.
 */
package org.ixretia.wasp;

import com.garnetor.debug.Category;
import com.ixretia.wasp.monitoring.events.LogEventServerStart;

import java.util.Map;

import org.garnetor.wasp.WaspInternalException;
import org.ixretia.monitoring.EventManager;

public final class Wasp {

    private static Category log = Category.getCategory("org.ixretia.wasp");

    private Wasp() {
    }

    /**
     * Readies the runtime. Unless start.event.delayed is "yes", it fires the server start event
     * itself.
     */
    public static void init(Map properties) throws WaspInternalException {
        log.info("Runtime initialized at " + properties.get("wasp.location"));
        if (!"yes".equals(properties.get("start.event.delayed"))) {
            EventManager.fireEvent(new LogEventServerStart());
        }
    }

    public static void destroy() {
        log.info("Runtime destroyed");
    }
}
