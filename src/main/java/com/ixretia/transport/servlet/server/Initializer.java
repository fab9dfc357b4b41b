/*
 * Runs when the web application starts and prepares files and properties for it. If the context
 * has no wasp.location parameter and the container gives no real path for the root, the /app/ and
 * /conf/ resources are copied into the servlet temp directory. The processed context parameters
 * are then read and, when their wasp.set.jvm.properties entry is true, every one of them becomes a
 * JVM system property.
 */
package com.ixretia.transport.servlet.server;

import com.ixretia.util.ServletUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Initializer of servlet context, extracts files to temp
 * directory and loads properties defined in web.xml.
 *
 */
public class Initializer implements ServletContextListener {

    private static final String SET_JVM_PROPS = "wasp.set.jvm.properties";
    private static final String[] DIRS = {"/app/", "/conf/"};

    public void contextInitialized(ServletContextEvent event) {
        File tempDir = null;

        ServletContext ctx = event.getServletContext();
        
        // getRealPath is null when the container cannot map the root to a directory, as with an
        // unexpanded archive; a wasp.location parameter skips extraction regardless.
        if (ctx.getInitParameter("wasp.location") == null && ctx.getRealPath("/") == null) {
            tempDir = ServletUtil.getTempDir(ctx);
            // An unwritable temp directory stops context startup with a RuntimeException before
            // any file is extracted.
            if (!tempDir.canWrite()){
                throw new RuntimeException("Directory '" + tempDir + "' must be writable!");
            } else {
               Set filesToExtract = ServletUtil.getFilesToExtract(ctx, DIRS);
               ServletUtil.extractFilesToTempDir(ctx, tempDir, filesToExtract);
               ctx.log("Files were extracted to directory '" + 
                        tempDir.getAbsolutePath() +"' ...");
            }
        }
        
        Map propsToSet = ServletUtil.processContextParams(ctx);

        // copy the context properties into the JVM system properties
        if (Boolean.valueOf((String)propsToSet.get(SET_JVM_PROPS)).booleanValue()) {
            // Boolean.valueOf is true only for the text true in any letter case, and false for a
            // missing entry; the loop copies every entry, including the flag key itself.
            for (Iterator i = propsToSet.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                String val = (String)propsToSet.get(key);

                System.setProperty(key, val);
            }
            ctx.log("JVM properties were modified ...");
        }
    }

    /**
     * Nothing is undone on shutdown: extracted files and system properties remain.
     */
    public void contextDestroyed(ServletContextEvent event) {
    }

}
