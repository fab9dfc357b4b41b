package com.ixretia.transport.servlet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.garnetor.transport.client.Endpoint;
import org.junit.Test;

public class ServletTest {

    @Test
    public void localPathIsServedOnlyBelowTheStartedEndpoint() throws Exception {
        Servlet servlet = new Servlet();
        // This URL parses to an empty context path and path /wasp/, yet context path /wasp matches
        // below.
        servlet.start(new Endpoint("http://h:8080/wasp/"));

        assertEquals("/svc", servlet.getLocalPath(new Endpoint("http", null, "h", 8080, "/wasp", "/svc")));
        assertNull(servlet.getLocalPath(new Endpoint("http", null, "h", 9090, "/wasp", "/svc")));
        assertNull(servlet.getLocalPath(new Endpoint("http", null, "h", 8080, "/other", "/svc")));

        Endpoint[] absolute = servlet.getAbsolutePath("/svc");
        assertEquals(1, absolute.length);
        assertEquals("http://h:8080/wasp/svc", absolute[0].toExternalForm());
    }
}
