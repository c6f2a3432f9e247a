/*
 * Dispatches a request to the handler registered under its exact URI, and returns null for unknown
 * paths so the server answers 404.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;
import com.zt.jrebel.android.http.NanoHTTPD.Response;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles request routing.
 */
public class RoutingHandler implements RequestHandler {
    private static final Logger log = LoggerFactory.getLogger(RoutingHandler.class);

    private final Map<String, RequestHandler> routes;

    public RoutingHandler(Map<String, RequestHandler> routes) {
        this.routes = routes;
    }

    /**
     * Forwards request into a handler that is registered for the given path.
     */
    @Override
    public final Response handle(IHTTPSession request) {
        String url = request.getUri();
        // Exact string match with no patterns or prefixes, so e.g. "/items/" does not find a
        // handler stored under "/items".
        RequestHandler handler = routes.get(url);
        if (handler != null) {
            return handler.handle(request);
        } else {
            log.trace("Unknown request: {}", url);
            return null;
        }
    }
}
