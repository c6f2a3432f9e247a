package com.talnolio.jrebel.idea.di.mirror.request;

import com.jetbrains.jdi.EventRequestManagerImpl;
import com.talnolio.jdi.request.JREventRequest;
import com.talnolio.jrebel.idea.di.mirror.JrJbMirror;

public class JrJbEventRequest<T extends JREventRequest> extends JrJbMirror<T> {
    public JrJbEventRequest(T delegate) {
        super(delegate);
    }

    @Override
    protected EventRequestManagerImpl.EventRequestImpl underlying() {
        return (EventRequestManagerImpl.EventRequestImpl) super.underlying();
    }
}
