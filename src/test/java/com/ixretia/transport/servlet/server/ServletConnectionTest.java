/*
 * Builds a ServletConnection over proxy request and response objects and checks how the servlet
 * mapping splits the request URI between context path and path.
 */
package com.ixretia.transport.servlet.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.garnetor.transport.URI;
import org.junit.Test;

public class ServletConnectionTest {

    @Test
    public void mappingMovesFromThePathIntoTheContextPath() throws Exception {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getContextPath", "/ctx");
        answers.put("getRequestURI", "/ctx/wasp/svc");
        answers.put("getServerName", "h");
        answers.put("getServerPort", 8080);
        answers.put("getScheme", "http");
        answers.put("getParameterNames", Collections.emptyEnumeration());
        // The proxy answers each method by its name from the map and returns null for any other,
        // so only the listed request values exist.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> answers.get(method.getName()));

        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {HttpServletResponse.class},
                (proxy, method, args) -> null);

        // With container context /ctx and mapping /wasp, the URI /ctx/wasp/svc yields context path
        // /ctx/wasp and path /svc, and the joined form keeps port 8080.
        URI uri = new ServletConnection(request, response, null, null, null, "/wasp").getURI();

        assertEquals("/ctx/wasp", uri.getContextPath());
        assertEquals("/svc", uri.getPath());
        assertEquals("http://h:8080/ctx/wasp/svc", uri.toExternalForm());
    }
}
