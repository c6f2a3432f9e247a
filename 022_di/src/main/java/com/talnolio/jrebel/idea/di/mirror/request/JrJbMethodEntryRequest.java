/*
 * Mirrors a JRMethodEntryRequest, adding nothing beyond the constructor to the class-visible
 * request mirror.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.talnolio.jdi.request.JRMethodEntryRequest;

public class JrJbMethodEntryRequest extends JrJbClassVisibleEventRequest<JRMethodEntryRequest> {
    public JrJbMethodEntryRequest(JRMethodEntryRequest delegate) {
        super(delegate);
    }
}
