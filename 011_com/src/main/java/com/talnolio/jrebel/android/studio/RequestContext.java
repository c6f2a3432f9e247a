package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

/**
 * The request that a {@link RequestScoped} handler method is serving, on the thread that serves it.
 */
public class RequestContext {

  public static final ThreadLocal<NanoHTTPD.IHTTPSession> current = new ThreadLocal<NanoHTTPD.IHTTPSession>();
}
