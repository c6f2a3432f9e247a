/*
 * Callbacks for build, reload step, lifecycle, message, error and progress events;
 * CompositeListener forwards each one to many implementations.
 */
package com.talnolio.jrebel.android;

public interface Listener {
    void onBuild(AgentClient agent);
    void onStep(ReloadReport report);
    void onError(Throwable exception);
    void onStart();
    void onStop();
    void onReset();
    void onFailure(Throwable reason);
    void onMessage(String message);
    void onWarning(String warning);
    void onFinish();
    void onProgress(AgentLoadStats loadStats);
}
