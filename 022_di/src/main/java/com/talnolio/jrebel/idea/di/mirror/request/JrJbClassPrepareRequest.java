/*
 * Mirrors a JRClassPrepareRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRClassPrepareRequest;

public class JrJbClassPrepareRequest extends JrJbClassVisibleEventRequest<JRClassPrepareRequest> {
    public JrJbClassPrepareRequest(JRClassPrepareRequest delegate) {
        super(delegate);
    }
}
