/*
 * Checks ServletUtil.processContextParams on contexts from TestContexts: a system property
 * overrides a context parameter of the same name, wasp.servlet.mapping needs exactly one leading
 * slash and no trailing one, and wasp.location is substituted into other values and used to
 * resolve relative include entries.
 */
package com.ixretia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServletUtilTest {

    /**
     * No resources and a null temporary directory, since only init parameters matter here.
     */
    private static Map process(Map<String, String> params) {
        return ServletUtil.processContextParams(
                TestContexts.create(params, new HashMap<>(), null, new ArrayList<>()));
    }

    @Test
    public void systemPropertyOutranksInitParameter() {
        Map<String, String> params = new HashMap<>();
        params.put("wasp.test.key", "from web.xml");
        System.setProperty("wasp.test.key", "from system");
        try {
            assertEquals("from system", process(params).get("wasp.test.key"));
        } finally {
            System.clearProperty("wasp.test.key");
        }
    }

    @Test
    public void servletMappingNeedsOneLeadingSlashAndNoTrailingOne() {
        Map<String, String> params = new HashMap<>();
        // Each refused value must make processing throw an unchecked exception: the missing slash,
        // the doubled slash and the trailing slash.
        for (String refused : new String[] {"wasp", "//wasp", "/wasp/"}) {
            params.put("wasp.servlet.mapping", refused);
            try {
                process(params);
                fail(refused + " was accepted");
            } catch (RuntimeException expected) {
            }
        }
        params.put("wasp.servlet.mapping", "/wasp");
        assertEquals("/wasp", process(params).get("wasp.servlet.mapping"));
    }

    @Test
    public void waspLocationIsExpandedAndResolvesRelativeIncludes() {
        String location = new File("target/location").getAbsolutePath();
        String absolute = new File("/etc/b.xml").getAbsolutePath();
        Map<String, String> params = new HashMap<>();
        params.put("wasp.location", location);
        params.put("wasp.test.conf", "${wasp.location}/conf");
        // The empty item between the commas is dropped, a.xml becomes location/a.xml, and the
        // absolute path stays as given, joined again by a comma.
        params.put("wasp.config.include", "a.xml,," + absolute);

        Map result = process(params);

        assertEquals(location + "/conf", result.get("wasp.test.conf"));
        assertEquals(new File(location, "a.xml").getAbsolutePath() + "," + absolute,
                result.get("wasp.config.include"));
    }
}
