/*
 * Mirrors a JRAccessWatchpointRequest, adding nothing beyond the constructor to the
 * watchpoint-request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRAccessWatchpointRequest;

public class JrJbAccessWatchpointRequest extends JrJbWatchpointRequest<JRAccessWatchpointRequest> {
    public JrJbAccessWatchpointRequest(JRAccessWatchpointRequest delegate) {
        super(delegate);
    }
}
