/*
 * Mirrors a JRMonitorContendedEnteredRequest, adding nothing beyond the constructor to the
 * class-visible request mirror it extends.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMonitorContendedEnteredRequest;

public class JrJbMonitorContendedEnteredRequest extends JrJbClassVisibleEventRequest<JRMonitorContendedEnteredRequest> {
    public JrJbMonitorContendedEnteredRequest(JRMonitorContendedEnteredRequest delegate) {
        super(delegate);
    }
}
