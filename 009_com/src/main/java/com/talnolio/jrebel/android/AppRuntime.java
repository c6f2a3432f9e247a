package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.util.concurrent.ExecutorService;

/**
 * The running session of the app on the device: what the reload tasks share (its timeline, executor, API level,
 * resources) and the client of the agent in the app.
 */
public class AppRuntime {
  public final Timeline timeline;
  public final ExecutorService executor;
  public final int apiLevel;
  public final ResourceSet resourceSet;
  public volatile AgentClient agent;
  /** The reload folders, and the folder of the archives of all resources sent. */
  public ReloadDirectoryFactory reloadDirectoryFactory;
  public ReloadWorkDirectory reloadWorkDirectory;
  /** Where the instrumented classes go, and the class dumper of the instrumenting (null when off). */
  public OutputFactory outputFactory = new OutputFactory(false);
  public ClassDumper dumper;

  public AppRuntime(Timeline timeline, ExecutorService executor, int apiLevel, ResourceSet resourceSet) {
    this.timeline = timeline;
    this.executor = executor;
    this.apiLevel = apiLevel;
    this.resourceSet = resourceSet;
  }

  /** The agent's HTTP API. */
  public final HttpApiClient api() {
    return agent.getApiClient();
  }

  public final HttpApiClient getApiClient() {
    return agent.getApiClient();
  }
}
