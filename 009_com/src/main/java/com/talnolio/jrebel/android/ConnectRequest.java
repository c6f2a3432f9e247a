package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Worker;

/**
 * A request to connect to the agent: the device's API level, whether the app is already running, the timeline worker.
 */
public final class ConnectRequest {
  private final Worker worker;
  private final Integer apiLevel;
  private final boolean processRunning;
  private final boolean activityRunning;
  private boolean agentInstalled;

  public ConnectRequest(Worker worker, Integer apiLevel, boolean processRunning, boolean activityRunning) {
    this.worker = worker;
    this.apiLevel = apiLevel;
    this.processRunning = processRunning;
    this.activityRunning = activityRunning;
  }

  public Worker getWorker() {
    return worker;
  }

  public Integer getApiLevel() {
    return apiLevel;
  }

  public boolean isProcessRunning() {
    return processRunning;
  }

  public boolean isActivityRunning() {
    return activityRunning;
  }

  public void markAgentInstalled() {
    agentInstalled = true;
  }

  public boolean isAgentInstalled() {
    return agentInstalled;
  }
}
