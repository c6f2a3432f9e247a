/*
 * Deletes debugger event requests asynchronously. Each request is first unwrapped through
 * JRRequestWrapper and then deleted from the underlying EventRequestManagerImpl. Only after that
 * future completes normally is the same unwrapped request removed from the JR virtual machine's
 * breakpoint, class-prepare, step and method-breakpoint managers.
 */
package com.talnolio.jrebel.idea.di.mirror.request;

import com.jetbrains.jdi.EventRequestManagerImpl;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JREventRequestManager;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jrebel.idea.di.mirror.JrJbMirror;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class JrJbEventRequestManager extends JrJbMirror<JREventRequestManager> {
    public JrJbEventRequestManager(JREventRequestManager delegate) {
        super(delegate);
    }

    /**
     * Narrows the inherited underlying object by a cast, which throws ClassCastException if the
     * mirrored object is not an EventRequestManagerImpl.
     */
    public EventRequestManagerImpl underlying() {
        return (EventRequestManagerImpl) super.underlying();
    }

    public CompletableFuture<Void> deleteEventRequestAsync(EventRequest eventRequest) {
        EventRequest req = JRRequestWrapper.unwrap(eventRequest);
        JRVirtualMachine jrVm = delegate().jrVirtualMachine();
        // If the underlying delete fails, the thenRun step is skipped and the returned future
        // completes exceptionally, so the four JR managers keep the request.
        return underlying().deleteEventRequestAsync(req).thenRun(() -> {
            jrVm.breakpointManager().deleteEventRequest(req);
            jrVm.classPrepareManager().deleteEventRequest(req);
            jrVm.stepManager().deleteEventRequest(req);
            jrVm.methodBreakpointManager().deleteEventRequest(req);
        });
    }

    public CompletableFuture<Void> deleteEventRequestsAsync(List<? extends EventRequest> eventRequests) {
        List<? extends EventRequest> requests = JRRequestWrapper.unwrapEventRequests(eventRequests);
        JRVirtualMachine jrVm = delegate().jrVirtualMachine();
        return underlying().deleteEventRequestsAsync(requests).thenRun(() -> {
            jrVm.breakpointManager().deleteEventRequests(requests);
            jrVm.classPrepareManager().deleteEventRequests(requests);
            jrVm.stepManager().deleteEventRequests(requests);
            jrVm.methodBreakpointManager().deleteEventRequests(requests);
        });
    }
}
