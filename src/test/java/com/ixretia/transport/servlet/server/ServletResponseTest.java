/*
 * Checks that a ServletResponse passes flush and close on to the servlet output stream only for
 * statuses that may carry a body. A recording ServletOutputStream notes each flush and close, and
 * a proxy HttpServletResponse hands it out from getOutputStream.
 */
package com.ixretia.transport.servlet.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ServletResponseTest {

    /** Flushes and closes the response after the status and tells what reached the stream. */
    private static List<String> flushAndClose(int status) throws Exception {
        List<String> calls = new ArrayList<>();
        // Written bytes are dropped; only flush and close calls are recorded, in order.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
            }

            public void flush() {
                calls.add("flush");
            }

            public void close() {
                calls.add("close");
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        HttpServletResponse servletResponse = (HttpServletResponse) Proxy.newProxyInstance(
                ServletResponseTest.class.getClassLoader(), new Class[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getOutputStream") ? out : null);

        ServletResponse response = new ServletResponse(servletResponse);
        response.setStatusCode(status);
        response.flush();
        response.close();
        return calls;
    }

    @Test
    public void bodilessStatusesPassNoFlushOrClose() throws Exception {
        // HTTP gives 204, 304 and 1xx responses no body, so neither call may reach the stream for
        // them, while 200 gets flush and then close.
        for (int status : new int[] {204, 304, 100}) {
            assertEquals("status " + status, 0, flushAndClose(status).size());
        }
        assertEquals("[flush, close]", flushAndClose(200).toString());
    }
}
