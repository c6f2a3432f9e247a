/*
 * Mirrors a JRModificationWatchpointRequest, adding nothing beyond the constructor to the
 * watchpoint-request mirror it extends.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRModificationWatchpointRequest;

public class JrJbModificationWatchpointRequest extends JrJbWatchpointRequest<JRModificationWatchpointRequest> {
    public JrJbModificationWatchpointRequest(JRModificationWatchpointRequest delegate) {
        super(delegate);
    }
}
