/*
 * Mirrors a JRThreadDeathRequest, adding nothing beyond the constructor to the thread-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRThreadDeathRequest;

public class JrJbThreadDeathRequest extends JrJbThreadVisibleEventRequest<JRThreadDeathRequest> {
    public JrJbThreadDeathRequest(JRThreadDeathRequest delegate) {
        super(delegate);
    }
}
