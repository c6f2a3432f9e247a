/*
 * Mirrors a JRMonitorContendedEnterRequest, adding nothing beyond the constructor to the
 * class-visible request mirror it extends.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMonitorContendedEnterRequest;

public class JrJbMonitorContendedEnterRequest extends JrJbClassVisibleEventRequest<JRMonitorContendedEnterRequest> {
    public JrJbMonitorContendedEnterRequest(JRMonitorContendedEnterRequest delegate) {
        super(delegate);
    }
}
