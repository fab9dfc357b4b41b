/*
 * Runs the makeear Main class in a child JVM with the test's class path and checks the EAR it
 * builds, its messages and its exit codes. The run helper starts the process and collects its
 * merged output before waiting, and warEntries reads each entry of wasp.war inside
 * target/wasp-jetty.ear as text.
 */
package com.garnetor.wasp.tools.makeear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * Runs j2eeIntegrate in a child JVM, since Main and Ant end with System.exit.
 */
public class MainTest {

    /**
     * Working directory of the test JVM, used both as the child's working directory and as the
     * value of wasp.home.
     */
    private static final File ROOT = new File("").getAbsoluteFile();

    private int exitCode;
    private String output;

    private void run(boolean withHome, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        // Without this property the child must refuse with a message, as the last test checks.
        if (withHome) {
            command.add("-Dwasp.home=" + ROOT);
        }
        command.add(Main.class.getName());
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so one stream holds every message, and it
        // is read to its end before waitFor so a full pipe cannot stall the child.
        Process process = new ProcessBuilder(command).directory(ROOT).redirectErrorStream(true).start();
        output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Reads the entries of the WAR inside target/wasp-jetty.ear. */
    private static Map<String, String> warEntries() throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile ear = new ZipFile(new File(ROOT, "target/wasp-jetty.ear"));
                ZipInputStream war = new ZipInputStream(ear.getInputStream(ear.getEntry("wasp.war")))) {
            for (ZipEntry entry; (entry = war.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(readAll(war), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static Properties portingProperties() throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(warEntries().get("conf/porting.properties")));
        return properties;
    }

    @Test
    public void portsTheWebApplicationIntoAnEar() throws Exception {
        // The port must appear as web.xml's wasp.servlet.httpport value, and --hotdeploy=true must
        // give an empty hotdeploy property.
        run(true, "-i", "jetty", "--http-port=8181", "--hotdeploy=true", "--jms-queue=q");
        assertEquals(output, 0, exitCode);

        String webXml = warEntries().get("WEB-INF/web.xml");
        assertTrue(webXml, webXml.matches("(?s).*wasp\\.servlet\\.httpport</param-name>\\s*<param-value>8181<.*"));
        Properties properties = portingProperties();
        assertEquals("jetty", properties.getProperty("as"));
        assertEquals("", properties.getProperty("hotdeploy"));
        assertEquals("q", properties.getProperty("jms.queue"));
        assertTrue(properties.containsKey("real.hostname"));
    }

    @Test
    public void hotdeployFalseLeavesHotdeployOut() throws Exception {
        run(true, "-i", "jetty", "--hotdeploy=false");
        assertEquals(output, 0, exitCode);
        assertFalse(portingProperties().containsKey("hotdeploy"));
    }

    @Test
    public void refusalsAndHelpBuildNothing() throws Exception {
        // Every refused run uses installation type refused, so the final check shows that none of
        // them wrote target/wasp-refused.ear.
        run(true, "-i", "refused", "--no-such-option");
        assertEquals(output, 255, exitCode);

        run(true, "-i", "refused", "--http-port");
        assertTrue(output, output.contains("Missing value for --http-port"));

        run(false, "-i", "refused");
        assertTrue(output, output.contains("Property wasp.home must be set"));

        // --help exits with 0 and prints usage naming --installation-type, yet like the refusals
        // it builds no EAR.
        run(true, "-i", "refused", "--help");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("--installation-type"));

        assertFalse(new File(ROOT, "target/wasp-refused.ear").exists());
    }
}
