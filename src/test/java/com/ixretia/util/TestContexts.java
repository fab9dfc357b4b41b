/*
 * Creates a dynamic proxy ServletContext for tests that answers each method by name and returns
 * null for the rest. Init parameters come from params, resources from a map of paths to text, the
 * temporary directory attribute from tempDir, and log messages are appended to the given list.
 */
package com.ixretia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * A ServletContext for tests: init parameters, resources by path, no real path, a temporary
 * directory attribute and a log.
 */
public final class TestContexts {

    private TestContexts() {
    }

    public static ServletContext create(Map<String, String> params, Map<String, String> resources,
            File tempDir, List<String> log) {
        return (ServletContext) Proxy.newProxyInstance(TestContexts.class.getClassLoader(),
                new Class[] {ServletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getInitParameter":
                            return params.get(args[0]);
                        case "getInitParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getAttribute":
                            // Only the temporary directory attribute is answered; every other
                            // attribute is absent.
                            return ServletUtil.CONTEXT_TEMP_DIR_PROPERTY.equals(args[0]) ? tempDir : null;
                        case "getResourcePaths":
                            return children(resources.keySet(), (String) args[0]);
                        // Each call returns a new stream over the UTF-8 bytes of the resource
                        // text.
                        case "getResourceAsStream":
                            // It reports no bytes as available before its end, as InputStream may.
                            return new FilterInputStream(new ByteArrayInputStream(
                                    resources.get(args[0]).getBytes(StandardCharsets.UTF_8))) {
                                @Override
                                public int available() {
                                    return 0;
                                }
                            };
                        case "log":
                            log.add((String) args[0]);
                            return null;
                        // getRealPath also lands here, so the context has no real path and callers
                        // must work from resources.
                        default:
                            return null;
                    }
                });
    }

    /** The files and folders right under dir, as a container lists them, or null for none. */
    private static Set<String> children(Set<String> paths, String dir) {
        Set<String> children = new HashSet<>();
        for (String path : paths) {
            if (path.startsWith(dir)) {
                // The next slash is searched for after dir, so the entry is cut just past it: for
                // dir /conf/, /conf/sub/b.xml gives /conf/sub/ while /conf/kept.xml stays whole.
                int slash = path.indexOf('/', dir.length());
                children.add(slash < 0 ? path : path.substring(0, slash + 1));
            }
        }
        return children.isEmpty() ? null : children;
    }
}
