/*
 * Mirrors a JRExceptionRequest, adding nothing beyond the constructor to the class-visible mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRExceptionRequest;

public class JrJbExceptionRequest extends JrJbClassVisibleEventRequest<JRExceptionRequest> {
    public JrJbExceptionRequest(JRExceptionRequest delegate) {
        super(delegate);
    }
}
