/*
 * Stand-in for the web-services runtime: the call context, of which only the servlet data is used.
 */
package com.ixretia.wasp.webservice;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CallContextImpl {

    /**
     * The servlet, request and response of the call on the current thread.
     */
    public static class ServletData {
        public HttpServlet servlet;
        public HttpServletRequest servletRequest;
        public HttpServletResponse servletResponse;
    }
}
