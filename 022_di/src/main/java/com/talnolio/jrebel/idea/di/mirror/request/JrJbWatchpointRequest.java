/*
 * Generic mirror for watchpoint requests, adding nothing beyond the constructor to the
 * class-visible mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRWatchpointRequest;

public class JrJbWatchpointRequest<T extends JRWatchpointRequest> extends JrJbClassVisibleEventRequest<T> {
    public JrJbWatchpointRequest(T delegate) {
        super(delegate);
    }
}
