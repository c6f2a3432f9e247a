package com.talnolio.jrebel.android;

import com.zt.jrebel.android.http.NanoHTTPD.IHTTPSession;

/**
 * Holds information about current request being handled.
 */
public final class CurrentRequest {
    /**
     * Set only while a handler method marked RequiresContext runs; empty otherwise.
     */
    static final ThreadLocal<IHTTPSession> current = new ThreadLocal<IHTTPSession>();
}
