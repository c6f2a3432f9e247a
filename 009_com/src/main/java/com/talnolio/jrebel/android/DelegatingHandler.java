package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;
import com.zt.jrebel.android.http.NanoHTTPD.Response;

/**
 * Can be used as a base for decorating request handlers.
 */
public class DelegatingHandler implements RequestHandler {
    private final RequestHandler delegate;

    /**
     * Subclasses override handle and call super.handle to reach the wrapped handler.
     */
    public DelegatingHandler(RequestHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public Response handle(IHTTPSession request) {
        // Returns whatever the delegate returns, including null.
        return delegate.handle(request);
    }
}
