/*
 * Implements every Listener callback with an empty body, so it can be passed wherever a listener
 * is required but no reaction is wanted, or extended to override only the callbacks of interest.
 * It keeps no state, so one instance can be shared.
 */
package com.talnolio.jrebel.android;

/**
 * NoOp implementation of {@link Listener}.
 */
public class NoOpListener implements Listener {

    @Override
    public void onStart() {
        
    }

    @Override
    public void onStop() {
        
    }

    @Override
    public void onReset() {
        
    }

    @Override
    public void onStep(ReloadReport reloadReport) {
        
    }

    @Override
    public void onFailure(Throwable t) {
        
    }

    @Override
    public void onMessage(String message) {
        
    }

    @Override
    public void onWarning(String warning) {
        
    }

    @Override
    public void onFinish() {
        
    }

    @Override
    public void onProgress(AgentLoadStats loadStats) {
        
    }

    @Override
    public void onBuild(AgentClient agentClient) {
        
    }

    @Override
    public void onError(Throwable t) {
        
    }
}
