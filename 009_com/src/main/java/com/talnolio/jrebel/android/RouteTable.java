package com.talnolio.jrebel.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds request handlers by route path.
 */
public final class RouteTable {
    /**
     * Keys are paths with a leading slash; ConcurrentHashMap rejects null keys and values.
     */
    public final Map<String, RequestHandler> routes = new ConcurrentHashMap<String, RequestHandler>();
}
