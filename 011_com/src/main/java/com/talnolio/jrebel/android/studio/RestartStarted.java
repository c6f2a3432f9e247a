/*
 * Abstract restart-start record exposing only its restart type; typeAdapter returns the Gson
 * adapter that reads and writes it.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class RestartStarted {
  public abstract RestartType type();
  public static TypeAdapter<RestartStarted> typeAdapter(Gson gson) {
    return new AutoValue_RestartStarted.RestartStartedTypeAdapter(gson);
  }
}
