/*
 * Fans each Listener callback out to every registered listener in registration order, with
 * listeners added through addListener called before those placed in extraListeners. Both lists are
 * copy-on-write, so listeners may be added from other threads or from inside a callback without
 * disturbing a dispatch in progress; a listener added that way is first reached on the next event.
 * A listener that throws stops the dispatch, and the listeners after it do not see that event.
 */
package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompositeListener implements Listener {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public final List<Listener> extraListeners = new CopyOnWriteArrayList<>();

    /**
     * Returns this so registrations can be chained; the same listener added twice is called twice
     * for each event.
     */
    public final CompositeListener addListener(Listener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * With no extras the primary list is iterated directly, since its copy-on-write iterator
     * already works on a snapshot; otherwise a new list holds the primary listeners followed by
     * the extras.
     */
    private List<Listener> snapshotListeners() {
        if (extraListeners.isEmpty()) {
            return listeners;
        }
        List<Listener> all = new ArrayList<>(listeners);
        all.addAll(extraListeners);
        return all;
    }

    @Override
    public final void onBuild(AgentClient agent) {
        for (Listener listener : snapshotListeners()) {
            listener.onBuild(agent);
        }
    }

    @Override
    public final void onStep(ReloadReport report) {
        for (Listener listener : snapshotListeners()) {
            listener.onStep(report);
        }
    }

    @Override
    public final void onError(Throwable exception) {
        for (Listener listener : snapshotListeners()) {
            listener.onError(exception);
        }
    }

    @Override
    public final void onStart() {
        for (Listener listener : snapshotListeners()) {
            listener.onStart();
        }
    }

    @Override
    public final void onStop() {
        for (Listener listener : snapshotListeners()) {
            listener.onStop();
        }
    }

    @Override
    public final void onReset() {
        for (Listener listener : snapshotListeners()) {
            listener.onReset();
        }
    }
    
    @Override
    public final void onFailure(Throwable reason) {
        for (Listener listener : snapshotListeners()) {
            listener.onFailure(reason);
        }
    }
    
    @Override
    public final void onMessage(String message) {
        for (Listener listener : snapshotListeners()) {
            listener.onMessage(message);
        }
    }
    
    @Override
    public final void onWarning(String warning) {
        for (Listener listener : snapshotListeners()) {
            listener.onWarning(warning);
        }
    }
    
    @Override
    public final void onFinish() {
        for (Listener listener : snapshotListeners()) {
            listener.onFinish();
        }
    }
    
    @Override
    public final void onProgress(AgentLoadStats stats) {
        for (Listener listener : snapshotListeners()) {
            listener.onProgress(stats);
        }
    }
}
