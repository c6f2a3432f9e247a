/*
 * Generic mirror for class-visible requests that only extends the thread-visible mirror, keeping
 * its thread-filter methods.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JREventRequest;

public class JrJbClassVisibleEventRequest<T extends JREventRequest> extends JrJbThreadVisibleEventRequest<T> {
    public JrJbClassVisibleEventRequest(T delegate) {
        super(delegate);
    }
}
