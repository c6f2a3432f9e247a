/*
 * Mirrors a JRMonitorWaitedRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMonitorWaitedRequest;

public class JrJbMonitorWaitedRequest extends JrJbClassVisibleEventRequest<JRMonitorWaitedRequest> {
    public JrJbMonitorWaitedRequest(JRMonitorWaitedRequest delegate) {
        super(delegate);
    }
}
