package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

/**
 * A route that hands the request on to another handler.
 */
public class DelegatingRoute implements RequestHandler {

  private final RequestHandler handler;

  public DelegatingRoute(RequestHandler handler) {
    this.handler = handler;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    return handler.handle(session);
  }
}
