/*
 * Contract for request handlers: a null return means the request was not handled, which
 * RequestServer answers with 404.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;
import com.zt.jrebel.android.http.NanoHTTPD.Response;

/**
 * Similar with {@link com.zt.jrebel.android.http.NanoHTTPD#serve(
 * com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession)}.
 */
public interface RequestHandler {

    Response handle(IHTTPSession request);
}
