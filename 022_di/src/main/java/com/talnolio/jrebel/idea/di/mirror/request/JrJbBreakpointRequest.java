/*
 * Mirrors a JRBreakpointRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRBreakpointRequest;

public class JrJbBreakpointRequest extends JrJbClassVisibleEventRequest<JRBreakpointRequest> {
    public JrJbBreakpointRequest(JRBreakpointRequest delegate) {
        super(delegate);
    }
}
