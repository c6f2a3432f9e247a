/*
 * Mirrors a JRThreadStartRequest, adding nothing beyond the constructor to the thread-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRThreadStartRequest;

public class JrJbThreadStartRequest extends JrJbThreadVisibleEventRequest<JRThreadStartRequest> {
    public JrJbThreadStartRequest(JRThreadStartRequest delegate) {
        super(delegate);
    }
}
