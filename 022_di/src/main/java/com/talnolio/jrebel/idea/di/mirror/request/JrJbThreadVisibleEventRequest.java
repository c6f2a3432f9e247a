/*
 * Mirrors an event request that accepts thread filters. Add and remove calls are forwarded to the
 * underlying ThreadVisibleEventRequestImpl with the thread unwrapped by JRWrapper, and both
 * methods synchronize on this object.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.jetbrains.jdi.EventRequestManagerImpl;
import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.request.JREventRequest;

import java.util.concurrent.CompletableFuture;

public class JrJbThreadVisibleEventRequest<T extends JREventRequest> extends JrJbEventRequest<T> {
    public JrJbThreadVisibleEventRequest(T delegate) {
        super(delegate);
    }

    @Override
    protected EventRequestManagerImpl.ThreadVisibleEventRequestImpl underlying() {
        return (EventRequestManagerImpl.ThreadVisibleEventRequestImpl) super.underlying();
    }

    public synchronized CompletableFuture<Void> addThreadFilterAsync(ThreadReference thread) {
        // Any exception while extending the description, such as thread.name() failing, is
        // swallowed so the filter is still added.
        try {
            delegate().appendDescription(" ThreadFilter='" + thread.name() + "'");
        } catch (Exception e) {
            // the description is only informational
        }
        return underlying().addThreadFilterAsync(JRWrapper.unwrap(thread))
            .exceptionally((throwable) -> {
                ExceptionFilter.processException(this, throwable, thread);
                return null;
            });
    }

    public synchronized CompletableFuture<Void> removeThreadFilterAsync(ThreadReference thread) {
        return underlying().removeThreadFilterAsync(JRWrapper.unwrap(thread));
    }
}
