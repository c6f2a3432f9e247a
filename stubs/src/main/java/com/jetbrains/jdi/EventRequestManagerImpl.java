/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): the event request manager and its requests, with the async members
 * that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class EventRequestManagerImpl implements EventRequestManager {

  public CompletableFuture<Void> deleteEventRequestAsync(EventRequest eventRequest) {
    return JdkMirrors.async(() -> {
      deleteEventRequest(eventRequest);
      return null;
    });
  }

  public CompletableFuture<Void> deleteEventRequestsAsync(List<? extends EventRequest> eventRequests) {
    return JdkMirrors.async(() -> {
      deleteEventRequests(eventRequests);
      return null;
    });
  }

  public abstract static class EventRequestImpl implements EventRequest {
  }

  /** A request that can be filtered by thread. */
  public abstract static class ThreadVisibleEventRequestImpl extends EventRequestImpl {

    public abstract void addThreadFilter(ThreadReference thread);

    public CompletableFuture<Void> addThreadFilterAsync(ThreadReference thread) {
      return JdkMirrors.async(() -> {
        addThreadFilter(thread);
        return null;
      });
    }

    public CompletableFuture<Void> removeThreadFilterAsync(ThreadReference thread) {
      return JdkMirrors.async(() -> {
        JdkMirrors.removeThreadFilter(this, thread);
        return null;
      });
    }
  }
}
