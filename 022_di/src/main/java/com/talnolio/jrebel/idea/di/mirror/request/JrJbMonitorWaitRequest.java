/*
 * Mirrors a JRMonitorWaitRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMonitorWaitRequest;

public class JrJbMonitorWaitRequest extends JrJbClassVisibleEventRequest<JRMonitorWaitRequest> {
    public JrJbMonitorWaitRequest(JRMonitorWaitRequest delegate) {
        super(delegate);
    }
}
