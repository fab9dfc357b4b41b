/*
 * Tests the Initializer context listener against a proxy ServletContext from TestContexts whose
 * temporary directory attribute is a JUnit temporary folder. Initialization must copy the /app and
 * /conf resources there without replacing existing files and create a log folder. It copies
 * context parameters to system properties only when wasp.set.jvm.properties is true.
 */
package com.ixretia.transport.servlet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixretia.util.TestContexts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitializerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private void initialize(Map<String, String> params, Map<String, String> resources) {
        // The temporary folder acts as the container's temporary directory, so extracted files
        // land under temp.getRoot(); the log list is not checked.
        ServletContext ctx = TestContexts.create(params, resources, temp.getRoot(), new ArrayList<>());
        new Initializer().contextInitialized(new ServletContextEvent(ctx));
    }

    @Test
    public void extractsAppAndConfWithoutOverwriting() throws Exception {
        // An existing conf file whose content differs from its resource /conf/kept.xml shows that
        // extraction leaves files already present in place.
        File kept = new File(temp.newFolder("conf"), "kept.xml");
        Files.write(kept.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        Map<String, String> resources = new HashMap<>();
        resources.put("/app/a.txt", "a");
        resources.put("/conf/sub/b.xml", "b");
        resources.put("/conf/kept.xml", "theirs");
        resources.put("/other/c.txt", "c");

        initialize(new HashMap<>(), resources);

        assertEquals("a", read(new File(temp.getRoot(), "app/a.txt")));
        assertEquals("b", read(new File(temp.getRoot(), "conf/sub/b.xml")));
        assertEquals("mine", read(kept));
        assertTrue(new File(temp.getRoot(), "log").isDirectory());
        // Resources outside /app and /conf are not extracted.
        assertTrue(!new File(temp.getRoot(), "other").exists());
    }

    @Test
    public void contextParametersBecomeSystemPropertiesOnlyWhenAsked() {
        Map<String, String> params = new HashMap<>();
        params.put("wasp.location", temp.getRoot().getPath());
        params.put("wasp.test.initializer", "set");
        try {
            initialize(params, new HashMap<>());
            // Without wasp.set.jvm.properties the parameter stays out of the system properties;
            // the finally block clears all three keys because the second run may set them.
            assertNull(System.getProperty("wasp.test.initializer"));

            params.put("wasp.set.jvm.properties", "true");
            initialize(params, new HashMap<>());
            assertEquals("set", System.getProperty("wasp.test.initializer"));
        } finally {
            System.clearProperty("wasp.test.initializer");
            System.clearProperty("wasp.set.jvm.properties");
            System.clearProperty("wasp.location");
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
