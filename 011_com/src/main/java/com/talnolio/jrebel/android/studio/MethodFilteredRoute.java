/*
 * Passes a request to the wrapped handler only when the request's HTTP method matches the one
 * given at construction. For any other method it returns null without calling the handler.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

public class MethodFilteredRoute extends DelegatingRoute {

  private final NanoHTTPD.Method httpMethod;

  public MethodFilteredRoute(RequestHandler handler, NanoHTTPD.Method httpMethod) {
    super(handler);
    this.httpMethod = httpMethod;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
    if (session.getMethod() == httpMethod) {
      return super.handle(session);
    }
    return null;
  }

}
