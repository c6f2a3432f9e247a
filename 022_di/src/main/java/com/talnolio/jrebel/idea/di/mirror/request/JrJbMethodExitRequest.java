/*
 * Mirrors a JRMethodExitRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMethodExitRequest;

public class JrJbMethodExitRequest extends JrJbClassVisibleEventRequest<JRMethodExitRequest> {
    public JrJbMethodExitRequest(JRMethodExitRequest delegate) {
        super(delegate);
    }
}
