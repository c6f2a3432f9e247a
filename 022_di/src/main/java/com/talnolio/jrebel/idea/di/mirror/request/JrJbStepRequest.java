/*
 * Mirrors a JRStepRequest, adding nothing beyond the constructor to the class-visible mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRStepRequest;

public class JrJbStepRequest extends JrJbClassVisibleEventRequest<JRStepRequest> {
    public JrJbStepRequest(JRStepRequest delegate) {
        super(delegate);
    }
}
