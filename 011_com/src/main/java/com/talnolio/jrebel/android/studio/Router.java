/*
 * Dispatches a request by exact lookup of its URI in a path-to-handler map, returning null for
 * unmatched paths so that a wrapping handler can answer with a 404.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Router implements RequestHandler {

  private static final Logger LOG = LoggerFactory.getLogger(Router.class);

  private final Map<String, RequestHandler> handlers;

  public Router(Map<String, RequestHandler> handlers) {
    this.handlers = handlers;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    String uri = session.getUri();
    // There is no prefix or pattern matching: /a/b does not reach a handler registered for /a.
    RequestHandler handler = handlers.get(uri);
    if (handler != null) {
      return handler.handle(session);
    }

    LOG.trace("Unknown request: {}", uri);
    return null;
  }
}
