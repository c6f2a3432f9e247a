/*
 * Collects handlers keyed by normalised path and passes each one through the decorator, which by
 * default returns the handler unchanged.
 */
package com.talnolio.jrebel.android.studio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RouterBuilder {

  private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<String, RequestHandler>();

  private HandlerDecorator decorator = new HandlerDecorator() {
    @Override
    public RequestHandler decorate(RequestHandler handler) {
      return handler;
    }
  };

  public RouterBuilder addHandler(String path, RequestHandler handler) {
    if (handler != null) {
      // Null handlers are skipped, and a later handler for the same path replaces the earlier one.
      handlers.put(normalizePath(path), this.decorator.decorate(handler));
    }
    return this;
  }

  public RouterBuilder addHandlers(Map<String, RequestHandler> handlers) {
    for (Map.Entry<String, RequestHandler> entry : handlers.entrySet()) {
      addHandler(entry.getKey(), entry.getValue());
    }
    return this;
  }

  public Router build() {
    // The router gets this same concurrent map, not a copy, so handlers added later are visible to
    // it.
    return new Router(handlers);
  }

  private static String normalizePath(String path) {
    // Adds a missing leading slash, e.g. status becomes /status, and makes no other change.
    if (!path.startsWith("/")) path = "/" + path;
    return path;
  }

}
