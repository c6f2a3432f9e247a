/*
 * Abstract restart metrics event made of common data and started, finished and failed parts;
 * typeAdapter supplies the Gson adapter that reads and writes it.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class AgentMetricsBase {
  public abstract CommonBase common();
  public abstract RestartStarted restartStarted();
  public abstract RestartFinishedBase restartFinished();
  public abstract RestartFailedBase restartFailed();

  public static TypeAdapter<AgentMetricsBase> typeAdapter(Gson gson) {
    return new AutoValue_RestartEvent.RestartEventTypeAdapter(gson);
  }
}
