package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;
import com.zt.jrebel.android.http.NanoHTTPD.Response;

/**
 * Delegates into the given handler for requests with the given HTTP method, otherwise returns null.
 */
public final class MethodFilteredHandler extends DelegatingHandler {
    private final NanoHTTPD.Method httpMethod;

    public MethodFilteredHandler(final RequestHandler delegate, NanoHTTPD.Method httpMethod) {
        super(delegate);
        this.httpMethod = httpMethod;
    }

    @Override
    public final Response handle(IHTTPSession request) {
        // Null for other methods makes RequestServer answer 404 Not Found, not 405.
        if (request.getMethod() == httpMethod) {
            return super.handle(request);
        } else {
            return null;
        }
    }

}
