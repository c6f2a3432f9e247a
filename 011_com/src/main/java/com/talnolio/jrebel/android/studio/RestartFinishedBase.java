/*
 * Abstract restart-completion data made of the restart type, blockedByService and oldClasses flags
 * and a duration; typeAdapter returns the Gson adapter that converts it to and from JSON.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class RestartFinishedBase {
  public abstract RestartType type();
  public abstract boolean blockedByService();
  public abstract boolean oldClasses();
  public abstract long duration();

  public static TypeAdapter<RestartFinishedBase> typeAdapter(Gson gson) {
    return new AutoValue_RestartFinished.RestartFinishedTypeAdapter(gson);
  }
}
