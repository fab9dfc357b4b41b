package com.ixretia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Utility functions for servlets.
 *
 */
public final class ServletUtil {

    /**
     * The javax.servlet.context.tempdir property
     */
    public static final String CONTEXT_TEMP_DIR_PROPERTY = "javax.servlet.context.tempdir";

    /**
     * The java.io.tmpdir property
     */
    public static final String IO_TEMP_DIR_PROPERTY = "java.io.tmpdir";

    /**
     * The wasp.location property
     */
    public static final String WASP_LOCATION_PROPERTY = "wasp.location";

    /**
     * The wasp.config.include property.
     */
    public static final String WASP_CONFIG_INCLUDE_PROPERTY = "wasp.config.include";

    private ServletUtil() {
    }

    /**
     * Method creates a 'log' directory in the given base directory and
     * extracts the given files from the servlet context into it, skipping
     * files that already exist.
     *
     * @param ctx       servlet context used for retriving file.
     * @param dir       base extraction directory
     * @param files     files to extract.
     */
    public static final void extractFilesToTempDir(ServletContext ctx, File dir, Set files) {
        // The result of mkdir is not checked, so an existing log directory is accepted.
        new File(dir, "log").mkdir();

        File newFile = null;
        File newDir = null;
        String fileOrDir = null;
        String file = null;
        StringTokenizer st = null;
        Iterator i = files.iterator();

        while (i.hasNext()) {
            newDir = dir;
            file = (String) i.next();

            // Paths are split on both '/' and '\'. Every token except the last becomes a directory
            // under the base. For example, "/conf/a/b.xml" yields dir/conf/a/b.xml, and a leading
            // separator produces no empty token.
            st = new StringTokenizer(file, "/\\", false);

            while (st.hasMoreTokens()) {
                fileOrDir = st.nextToken();

                if (st.hasMoreTokens()) {
                    newDir = new File(newDir, fileOrDir);
                    newDir.mkdir();
                } else {
                    newFile = new File(newDir, fileOrDir);

                    try {
                        // createNewFile returns false when the file exists, so files already
                        // present are never overwritten.
                        if (newFile.createNewFile()) {
                            InputStream in = ctx.getResourceAsStream(file);
                            OutputStream out = new FileOutputStream(newFile);
                            try {
                                copyStream(in, out);
                                out.flush();
                            } finally {
                                out.close();
                                in.close();
                            }
                        }
                    } catch (IOException e) {
                        // a partial file would be skipped as present on the next extraction
                        newFile.delete();
                        ctx.log("Unable to extract file '" + file + "' ...");
                    }
                }
            }

        }
    }

    /**
     * This method copies an input stream to an output stream.
     */
    private static final void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 2048-byte chunks. Neither stream is closed here; the caller closes both.
        final int BUFFER_SIZE = 2048;

        byte[] buffer = new byte[BUFFER_SIZE];

        int countOfReadBytes = 0;

        while (countOfReadBytes != -1) {
            countOfReadBytes = in.read(buffer, 0, BUFFER_SIZE);

            if (countOfReadBytes != -1) {
                out.write(buffer, 0, countOfReadBytes);
            }
        }
    }

    /**
     * Process context parameters necessary for wasp initialization.
     * 
     * @param ctx servlet context.
     * @return processed configuration parameters from servlet context.
     */
    public static final Map processContextParams(ServletContext ctx) {
        // For each init parameter, a system property with the same key takes precedence. All
        // remaining system properties are then added without replacing keys already set.
        Map configParams = new HashMap();

        String key = null;
        String value = null;

        Enumeration e = ctx.getInitParameterNames();

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();

            value = System.getProperty(key);
            if (value == null) {
                value = ctx.getInitParameter(key);
            }

            // The mapping must start with exactly one '/' and must not end with '/'. "/wasp" is
            // accepted, while "wasp", "//wasp" and "/wasp/" throw.
            if (key.equals("wasp.servlet.mapping")) {
                if (!value.startsWith("/")) {
                    throw new RuntimeException("value of parameter 'wasp.servlet.mapping' have to start with '/' character!");
                } else if (value.startsWith("//")) {
                    throw new RuntimeException("value of parameter 'wasp.servlet.mapping' can start only with one '/' character!");
                } else if (value.endsWith("/")) {
                    throw new RuntimeException("value of parameter 'wasp.servlet.mapping' can't end with '/' character!");
                }
            }

            configParams.put(key, value);
        }

        e = System.getProperties().keys();

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            value = System.getProperty(key);
            if (!configParams.containsKey(key)) {
                configParams.put(key, value);
            }
        }

        // When wasp.location is unset, it defaults to getTempDir. The canonical path is preferred,
        // with the absolute path used if canonicalisation fails.
        String waspLocation = (String) configParams.get(WASP_LOCATION_PROPERTY);
        if (waspLocation == null) {
            File servletTempDir = getTempDir(ctx);

            try {
                waspLocation = servletTempDir.getCanonicalPath();
            } catch (IOException ignore) {
                waspLocation = servletTempDir.getAbsolutePath();
            }

            configParams.put(WASP_LOCATION_PROPERTY, waspLocation);
        }

        // Runs only after wasp.location is final, so every "${wasp.location}" prefix expands to
        // the same value.
        evaluate(configParams);

        String waspConfigInclude = (String) configParams.get(WASP_CONFIG_INCLUDE_PROPERTY);

        if (waspConfigInclude != null) {
            // Entries are separated by commas, and empty entries are dropped by the tokenizer.
            // Relative entries are resolved against wasp.location, and the list is rejoined with
            // commas and no spaces.
            StringTokenizer tokenizer = new StringTokenizer(waspConfigInclude, ",");
            StringBuffer buffer = new StringBuffer();

            boolean outputComma = false;

            while (tokenizer.hasMoreTokens()) {
                String include = tokenizer.nextToken();
                File file = new File(include);

                if (!file.isAbsolute()) {
                    include = waspLocation + File.separator + include;
                    file = new File(include);
                }

                if (outputComma) {
                    buffer.append(",");
                } else {
                    outputComma = true;
                }

                buffer.append(file.getAbsolutePath());
            }

            configParams.put(WASP_CONFIG_INCLUDE_PROPERTY, buffer.toString());
        }

        return configParams;
    }

    /**
     * Evaluate expressions in the configuration parameters
     * 
     * @param configParams map containing configuration parameters
     * @return map with evaluated values
     */
    private static final Map evaluate(Map configParams) {
        // Modifies the map in place and also returns it. Replacing the value of an existing key
        // during key iteration is not a structural change.
        String waspLocation = (String) configParams.get(WASP_LOCATION_PROPERTY);

        String replaceString = "${" + WASP_LOCATION_PROPERTY + "}";

        Iterator i = configParams.keySet().iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            String val = (String) configParams.get(key);

            // Only a leading occurrence is expanded. With wasp.location "/tmp/app",
            // "${wasp.location}/conf" becomes "/tmp/app/conf", but "x${wasp.location}" is kept
            // unchanged.
            if (val.startsWith(replaceString)) {
                configParams.put(key, waspLocation + val.substring(replaceString.length()));
            }
        }

        return configParams;
    }

    /**
     * Method that returns all files from the given directories to be extracted.
     *
     * @param ctx servlet context
     * @param dirs directories to search for files.
     * @return set of files from the given directories
     */
    public static final Set getFilesToExtract(ServletContext ctx, String[] dirs) {
        // Null or empty directory names are skipped. Entries ending in '/' or '\' are treated as
        // directories and searched recursively, and the set removes duplicate paths.
        Set returnValue = new HashSet();

        String resource = null;

        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null && !dirs[i].equals("")) {

                Set resourcePaths = ctx.getResourcePaths(dirs[i]);

                if (resourcePaths != null) {
                    Iterator j = resourcePaths.iterator();

                    while (j.hasNext()) {
                        resource = (String) j.next();

                        // Skipping an entry equal to the directory itself prevents endless
                        // recursion into the same path.
                        if (resource.endsWith("/") || resource.endsWith("\\")) {
                            // It means that this is directory.
                            if (!resource.equals(dirs[i])) {
                                // If this is not base directory, method will
                                // recurse into the subdirectory.
                                getFilesToExtract(returnValue, ctx, resource);
                            }
                        } else {
                            returnValue.add(resource);
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Method that returns all recursively files from the given directory that
     * should be extracted.
     *
     * @param returnValue files.
     * @param ctx servlet context.
     * @param dir directory to further search.
     */
    private static final void getFilesToExtract(Set returnValue, ServletContext ctx, String dir) {
        Set resourcePaths = ctx.getResourcePaths(dir);

        Iterator j = resourcePaths.iterator();

        String resource = null;

        while (j.hasNext()) {
            resource = (String) j.next();

            if (resource.endsWith("/") || resource.endsWith("\\")) {
                // It means that this is directory.
                if (!resource.equals(dir)) {
                    // If this is not base directory, method will
                    // recurse into the subdirectory.
                    getFilesToExtract(returnValue, ctx, resource);
                }
            } else {
                returnValue.add(resource);
            }
        }
    }

    /**
     * Method that returns the real path of the servlet context root, or the
     * temporary servlet container's directory, or the System temporary directory.
     *
     * @param ctx servlet context.
     * @return the first existing of these directories, or null.
     */
    public static final File getTempDir(ServletContext ctx) {
        // Tries three locations in order: the real path of the context root, the container's
        // tempdir attribute, then java.io.tmpdir. If java.io.tmpdir is set but does not exist,
        // this throws. If it is unset or blank, null is returned.
        File retVal = null;
        String realPath = ctx.getRealPath("/");

        if (realPath != null) {
            retVal = new File(realPath);

            if (retVal != null && retVal.exists()) {
                return retVal;
            }

            retVal = (File) ctx.getAttribute(CONTEXT_TEMP_DIR_PROPERTY);

            if (retVal != null && retVal.exists()) {
                return retVal;
            }

            String sysPropVal = System.getProperty(IO_TEMP_DIR_PROPERTY);

            if (sysPropVal != null && !sysPropVal.trim().equals("")) {
                retVal = new File(sysPropVal);

                if (retVal != null && retVal.exists()) {
                    return retVal;
                } else {
                    throw new RuntimeException("Unable to get temporary directory!");
                }
            }
        } else {
            retVal = (File) ctx.getAttribute(CONTEXT_TEMP_DIR_PROPERTY);

            if (retVal != null && retVal.exists()) {
                return retVal;
            }

            String sysPropVal = System.getProperty(IO_TEMP_DIR_PROPERTY);

            if (sysPropVal != null && !sysPropVal.trim().equals("")) {
                retVal = new File(sysPropVal);

                if (retVal != null && retVal.exists()) {
                    return retVal;
                } else {
                    throw new RuntimeException("Unable to get temporary directory!");
                }
            }
        }

        return null;
    }

    /**
     * Looks up the local address, then does a reverse lookup for its name. Any failure, including
     * errors, falls back to "localhost".
     */
    public static final String getRealHostName() {
        try {
            return InetAddress.getByName(InetAddress.getLocalHost().getHostAddress())
                    .getHostName();
        } catch (Throwable ignore) {
        }

        return "localhost";
    }
}
