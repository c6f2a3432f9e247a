/*
 * HTTP server that passes every request to one RequestHandler and turns its outcome into a
 * response. Anything the handler throws becomes a 500 response with the stack trace as plain text,
 * and a null result becomes a 404.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestServer extends NanoHTTPD {
    private static final Logger log = LoggerFactory.getLogger(RequestServer.class);
    private final RequestHandler handler;

    public RequestServer(int port, RequestHandler handler) {
        this(port, handler, null);
    }

    /**
     * A null factory leaves the server's default socket factory in place; the public constructor
     * always passes null.
     */
    private RequestServer(int port, RequestHandler handler, NanoHTTPD.ServerSocketFactory settings) {
        super(null, port);
        if (settings != null) setServerSocketFactory(settings);
        this.handler = handler;
    }

    /**
     * Entry point for HTTP requests.
     */
    @Override
    public final Response serve(IHTTPSession request) {
        String uri = request.getUri();
        if (uri.equals("/keep-alive")) {
            log.trace("Serving {}", uri);
        } else {
            log.debug("Serving {} {}", request.getMethod(), uri);
        }
        Response response;

        try {
            response = handler.handle(request);
        } catch (Throwable cause) {
            log.error("Failed to serve request at {}", uri, cause);
            StringWriter stackTrace = new StringWriter();
            cause.printStackTrace(new PrintWriter(stackTrace, true));
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", stackTrace.getBuffer().toString());
        }
        // Checked after the catch, so only a handler that returns normally with null yields 404.
        if (response == null) {
            log.debug("Handler returned null for {}", uri);
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }
        return response;
    }

}
