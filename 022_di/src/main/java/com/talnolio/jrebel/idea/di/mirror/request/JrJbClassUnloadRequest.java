/*
 * Mirrors a JRClassUnloadRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRClassUnloadRequest;

public class JrJbClassUnloadRequest extends JrJbClassVisibleEventRequest<JRClassUnloadRequest> {
    public JrJbClassUnloadRequest(JRClassUnloadRequest delegate) {
        super(delegate);
    }
}
