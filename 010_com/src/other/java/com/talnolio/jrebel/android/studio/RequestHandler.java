/*
 * A single callback that LocalHttpServer calls with each session, returning its NanoHTTPD.k
 * result.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

public interface RequestHandler {

  NanoHTTPD.k handle(NanoHTTPD.i request) throws Exception;
}
