/*
 * HTTP servlet that also acts as a WASP transport: init configures and starts the WASP runtime
 * from context parameters, and each GET, POST, PUT or DELETE request goes to the registered
 * ConnectionHandler wrapped in a new ServletConnection. Endpoints are kept per scheme in
 * serverEndpoints, filled at init from configured ports and otherwise from the first request of
 * each scheme, and are used to map between external URIs and local paths. During each request the
 * servlet, request and response sit in a thread-local slot that is cleared afterwards. isLoaded
 * guards WASP init and teardown, while isStarted gates request dispatch.
 */
package com.ixretia.transport.servlet.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.Resolve;
import com.ixretia.util.ServletUtil;
import com.ixretia.wasp.monitoring.events.LogEventServerStart;
import com.ixretia.wasp.webservice.CallContextImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.Wasp;

/**
 * Servlet transport layer for HTTP(S).
 *
 */
public class Servlet extends HttpServlet implements Transport {

    /**
     * Static and fetched again in init after Wasp.init, so all instances share whichever category
     * was obtained last.
     */
    private static Category log =
            Category.getCategory("com.ixretia.transport.servlet");

    protected ConnectionHandler handler      = null;
    protected boolean           isStarted    = false;
    /**
     * True from the end of a successful WASP start until destroy; it stops a second init from
     * initializing WASP again.
     */
    protected boolean           isLoaded     = false;

    /**
     * Keyed by scheme, so there is at most one endpoint each for http and https; it is
     * synchronized because concurrent requests register entries, yet iterating it still needs an
     * explicit lock.
     */
    protected Map serverEndpoints =
            Collections.synchronizedMap(new HashMap(3));

    /**
     * Host, mapping, context and ports come from init and are overwritten by
     * setupEndpoints(Endpoint); each new ServletConnection receives their values at that moment.
     */
    protected String servletHostname = null;
    protected String waspServletMapping = null;
    protected String waspServletContext = null;
    protected Integer servletHTTPPort = null;
    protected Integer servletHTTPSPort = null;

       /**
        * Shared by all instances and returned as is by getMethods.
        */
       private static HashSet methods = new HashSet(4);

    protected Endpoint servletHttpUrl = null;
    protected Endpoint servletHttpsUrl = null;

    static {
        methods.add(TransportMethod.POST);
        methods.add(TransportMethod.GET);
        methods.add(TransportMethod.PUT);
        methods.add(TransportMethod.DELETE);
    }

    public void load(Configurable config) {}

    /**
    * Initializes WASP and the servlet transport.
    *
    * @throws ServletException
    */
    public synchronized void init(ServletConfig config) throws ServletException {
        super.init(config);

        // super.init still runs first, so getServletConfig reflects the latest config even when a
        // repeated init is skipped.
        if (isLoaded) {
            return;
        }

        // isLoaded is false here, so this only stops a started transport and leaves Wasp alone.
        destroy();

        ServletContext ctx = config.getServletContext();
        Map properties = ServletUtil.processContextParams(ctx);
        properties.put("wasp.servlet.transport", "true");

        try {
            waspServletMapping = (String)properties.get("wasp.servlet.mapping");
            servletHostname = (String)properties.get("wasp.servlet.hostname");

            // A blank or missing hostname falls back to the machine's host name; a result of
            // localhost is only warned about, not rejected.
            if (servletHostname == null || servletHostname.trim().equals("")) {
                servletHostname = ServletUtil.getRealHostName();
                if (servletHostname.equals("localhost")) {
                    log.warn("localhost detected!");
                }
            }

            waspServletContext = (String)properties.get("wasp.servlet.context");

            // This parameter is required because it forms the endpoint context path; both ports
            // and the mapping are optional.
            if (waspServletContext == null) {
                throw new ServletException("Please specify 'wasp.servlet.context' context parameter in web.xml!");
            }


            String http = (String)properties.get("wasp.servlet.httpport");

            if (http != null) {
                try {
                    // A non-numeric value fails init and the message quotes it, e.g.
                    // wasp.servlet.httpport=80a.
                    servletHTTPPort = new Integer(http);
                } catch (NumberFormatException e) {
                    throw new ServletException("Can't convert 'wasp.servlet.httpport=" + http + "' to int!");
                }
            }

            String https = (String)properties.get("wasp.servlet.httpsport");
            if (https != null) {
                try {
                    servletHTTPSPort = new Integer(https);
                } catch (NumberFormatException e) {
                    throw new ServletException("Can't convert 'wasp.servlet.httpsport=" + https + "' to int!");
                }
            }

            if (servletHTTPPort != null) {
                // Example: host h, port 8080 and context wasp give context path /wasp and path /,
                // which setupEndpoints later stores for the http scheme.
                servletHttpUrl = new Endpoint("http", null, servletHostname, servletHTTPPort.intValue(), "/" + waspServletContext, "/",  null, null);
                ctx.log("Constructed http URL is: " + servletHttpUrl.toExternalForm() + " ...");
            }

            if (servletHTTPSPort != null) {
                servletHttpsUrl = new Endpoint("https", null, servletHostname, servletHTTPSPort.intValue(), "/" + waspServletContext, "/",  null, null);
                ctx.log("Constructed https URL is: " + servletHttpsUrl.toExternalForm() + " ...");
            }

            // Added before Wasp.init so it travels with the other properties; the server start
            // event is fired explicitly at the end of this method.
            properties.put("start.event.delayed", "yes");

            Wasp.init(properties);

            log = Category.getCategory("com.ixretia.transport.servlet");
            
            log.info("Loading servlet transport");

            // Started with no endpoint, so nothing is registered here; endpoints come from the
            // setupEndpoints calls below or from requests.
            start(null);

            isLoaded = true;
            
            // Each call stores the endpoint in serverEndpoints and registers this servlet with the
            // transport repository for that scheme.
            if (servletHttpUrl != null) {
                setupEndpoints(servletHttpUrl);
            }

            if (servletHttpsUrl != null) {
                setupEndpoints(servletHttpsUrl);
            }
            
            EventManager.fireEvent(new LogEventServerStart());
        } catch (WaspInternalException e) {
             throw new ServletException("WaspInternalException: " + e.getMessage(), e);
        } catch (TransportStartException e) {
             throw new ServletException("TransportStartException: " + e.getMessage(), e);
        }
    }

    public synchronized void destroy() {
        // stop runs even when nothing is loaded, so init can use destroy as a reset.
        stop();
        if (!isLoaded) {
            return;
        }
        isLoaded = false;
        Wasp.destroy();
    }

    public synchronized void start(URI endpoint) throws TransportStartException {
        // A repeated start is ignored along with its endpoint argument.
        if (isStarted)
            return;

        if (endpoint != null) {
            try {
                endpoint = new Endpoint(endpoint.toExternalForm());
            } catch (MalformedURLException e) {
                throw new TransportStartException(e);
            }

            // A path of /ctx/ gives context path /ctx and /ctx stays /ctx; only one trailing slash
            // is removed, and the path itself is then reset to /.
            if (endpoint.getPath().endsWith("/")) {
                ((Endpoint)endpoint).setContextPath(
                        endpoint.getPath().substring(
                                0,
                                endpoint.getPath().length() - 1));
            } else {
                ((Endpoint)endpoint).setContextPath(
                        endpoint.getPath());
            }

            ((Endpoint)endpoint).setPath("/");

            // Unlike setupEndpoints, put here replaces any endpoint already held for the scheme.
            serverEndpoints.put(endpoint.getScheme(), endpoint);
        }
        
    	log.info("Starting servlet transport");
        isStarted = true;
    }

    public synchronized void stop() {
        if (!isStarted)
            return;
        
        log.info("Stopping servlet transport");
        isStarted = false;
    }

    public synchronized boolean isStarted() {
        return isStarted;
    }

    /**
     * Returns the previous handler; while the handler is null every request ends without dispatch.
     */
    public ConnectionHandler setHandler(ConnectionHandler handler) {
        ConnectionHandler oldHandler = this.handler;
        this.handler = handler;
        return oldHandler;
    }

    public Set getMethods() {
        return methods;
    }

    public ClientConnection newConnection(URI endpoint, TransportMethod method, Map properties) {
        return null;
    }

    public int getType() {
        return 1;
    }

    /**
     * Returns null unless scheme, port and host match the stored endpoint and the path lies under
     * its context path and path.
     */
    public String getLocalPath(URI endpoint) {
        Endpoint serverEndpoint = (Endpoint) serverEndpoints.get(endpoint.getScheme());

        if (serverEndpoint == null) {
            return null;
        }

        if (serverEndpoint.getPort() != endpoint.getPort()) {
            return null;
        }

        if (!Resolve.equals(serverEndpoint.getHost(), endpoint.getHost())) {
            return null;
        }

        String path = endpoint.getPath();
        if (endpoint.getContextPath() != null) {
            // The URI's own context path is joined back on so the prefix test sees the full path.
            path = endpoint.getContextPath() + path;
        }

        // A plain string prefix test: /waspx/a passes against /wasp, but the remainder x/a then
        // fails the next check and gives null.
        if (!path.startsWith(serverEndpoint.getContextPath())) {
            return null;
        }

        path = path.substring(serverEndpoint.getContextPath().length());

        if (!path.startsWith(serverEndpoint.getPath())) {
            return null;
        }

        // Cutting one character short keeps the leading slash: with server context /wasp and path
        // /, the path /wasp/svc/Foo yields /svc/Foo.
        return path.substring(serverEndpoint.getPath().length() - 1);
    }

    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException {
        Endpoint[] endpoints;
        // Iterating a synchronized map is not covered by its own locking, and sizing inside the
        // lock keeps the array length and the iterator in step.
        synchronized (serverEndpoints) {
            endpoints = new Endpoint[serverEndpoints.size()];
            Iterator i = serverEndpoints.values().iterator();

            for (int j = 0; j < endpoints.length; j++) {
                Endpoint endpoint = (Endpoint) i.next();
                // One result per registered scheme, each built from the stored endpoint and the
                // given path.
                endpoints[j] = new Endpoint(endpoint, path);
            }
        }
        return endpoints;
    }

    /**
     * Setup endpoint data from request.
     *
     * @param request HttpServletRequest.
     */
    private void setupEndpoints(HttpServletRequest request) {
        // Called on every request, but does nothing once the request's scheme already has an
        // endpoint.
        setupEndpoints(request.getScheme(), request.getServerName(), request.getServerPort(),
                request.getContextPath());
    }

    /**
     * Setups endpoint of this servlet for given transport.
     *
     * @param serverUri Transport URI.
     */
    private void setupEndpoints(Endpoint serverUri) {
        String requestScheme = serverUri.getScheme();
        int port = serverUri.getPort();

        // Overwrites the hostname and the port field for this scheme, which later
        // ServletConnections receive; any scheme other than https counts as http.
        servletHostname = serverUri.getHost();

        if ("https".equalsIgnoreCase(requestScheme)) {
            servletHTTPSPort = Integer.valueOf(port);
        } else {
            servletHTTPPort = Integer.valueOf(port);
        }

        setupEndpoints(requestScheme, serverUri.getHost(), port, 
                serverUri.getContextPath());
    }


     /**
     * Setups endpoint of this servlet for given servlet request parameters.
     *
     * @param requestScheme request scheme {http|https}.
     * @param requestServerName request server name.
     * @param requestPort request port.
     * @param requestContext request context.
     *
     */
    private void setupEndpoints(String requestScheme, String requestServerName, 
            int requestPort, String requestContext) {

        // The first registration for a scheme wins; later requests with another host or port do
        // not change it.
        if (!serverEndpoints.containsKey(requestScheme)) {
            String host = servletHostname;

            // The request's server name is used only when no hostname is set, and a local name is
            // swapped for the real host name.
            if (host == null) {
                host = requestServerName;
                if (Resolve.isLocal(host)) {
                    host = ServletUtil.getRealHostName();
                }

                if (host.equals("localhost")) {
                    log.warn("localhost detected!");
                }
            }

            // Removes every trailing slash, e.g. /app// becomes /app, so context /app with mapping
            // /wasp gives /app/wasp.
            while (requestContext.endsWith("/")) {
                requestContext = requestContext.substring(0, requestContext.length() - 1);
            }

            // A configured port replaces the request's port for its scheme.
            if ("http".equalsIgnoreCase(requestScheme) && servletHTTPPort != null) {
                requestPort = servletHTTPPort.intValue();
            } else if ("https".equalsIgnoreCase(requestScheme) && servletHTTPSPort != null) {
                requestPort = servletHTTPSPort.intValue();
            }

            Endpoint endpoint = null;
            if (waspServletMapping != null) {
                endpoint = new Endpoint(requestScheme, null, host, requestPort,
                                requestContext + waspServletMapping, "/",
                                null, null);
            }else {
                endpoint = new Endpoint(requestScheme, null, host, requestPort,
                                requestContext, "/",
                                null, null);
            }


            // Stored before repository registration, so if registration fails the endpoint stays
            // and registration is not tried again.
            serverEndpoints.put(endpoint.getScheme(), endpoint);

            try {
                  // register http servlets with transport repository
                  TransportRepository repository = (TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository");
                  // Registered under the scheme name plus _servlet, e.g. http_servlet; any
                  // exception here is swallowed.
                  repository.addTransport(requestScheme + "_servlet", requestScheme, this);
            } catch (Exception ignore) {}
        }
    }

    protected ServerConnection newConnection(HttpServletRequest req,
            HttpServletResponse res)
            throws IOException {
        // Built per request from the current field values; no connection is reused.
        return new ServletConnection(req, res, servletHostname, servletHTTPPort, servletHTTPSPort, waspServletMapping);
    }

    
       /**
        * Overwrite doGet handle. Setups and cleans transport data,
        * then delegates processing to the connection handler.
        * 
        * @param request servlet request.
        * @param response servlet response.
        */
       protected void doGet(HttpServletRequest request, HttpServletResponse response)
               throws IOException {
		// Set before anything else and cleared in finally, so a reused container thread never
		// carries an earlier request's objects, even after an IOException.
		setServletData(request, response);
		try {
			setupEndpoints(request);
			// Without a handler, or after stop, the request returns with nothing written to the
			// response by this class.
			if (handler != null && isStarted) {
				handler.handleGet(newConnection(request, response));
			}
		} finally {
			cleanServletData();
		}   
     }

     protected void doPost(HttpServletRequest request, HttpServletResponse response)
               throws IOException {
		// Same order as doGet: thread data first, endpoint setup, dispatch only when a handler is
		// set and started, cleanup in finally.
		setServletData(request, response);
		try {
			setupEndpoints(request);
			if (handler != null && isStarted) {
				// touches the request parameters before the handler reads the body
				request.getParameter("");
				handler.handlePost(newConnection(request, response));
			}
                } finally {
			cleanServletData();
		}
     }

     protected void doPut(HttpServletRequest request, HttpServletResponse response)
             throws IOException {
		setServletData(request, response);
		try {
			setupEndpoints(request);
			if (handler != null && isStarted) {
				// Dispatched the same way as GET, through the matching handler method.
				handler.handlePut(newConnection(request, response));
			}
		} finally {
			cleanServletData();
		}
     }

     protected void doDelete(HttpServletRequest request, HttpServletResponse response)
             throws IOException {
		setServletData(request, response);
		try {
			setupEndpoints(request);
			if (handler != null && isStarted) {
				// DELETE follows the same guard, so a stopped transport ignores it too.
				handler.handleDelete(newConnection(request, response));
			}
		}finally {
			cleanServletData();
		}
     }


    /**
     * Stores servlet instance and servlet request/response object.
     */
    private void setServletData(HttpServletRequest request, HttpServletResponse response) {
        // The holder is looked up in Context by name on each call, and code later on this thread
        // can read the servlet, request and response from it.
        ThreadLocal dataHolder = (ThreadLocal) Context.getInstance("threadlocal:ServletData");
        CallContextImpl.ServletData servletData = new CallContextImpl.ServletData();

        servletData.servlet = this;
        servletData.servletRequest = request;
        servletData.servletResponse = response;

        dataHolder.set(servletData);
    }

    private void cleanServletData() {
        ThreadLocal dataHolder = (ThreadLocal) Context.getInstance("threadlocal:ServletData");
        // Set to null rather than removed, so the holder keeps an empty value for this thread.
        dataHolder.set(null);
    }
}
