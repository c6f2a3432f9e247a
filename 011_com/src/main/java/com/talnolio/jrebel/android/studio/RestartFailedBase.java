/*
 * Abstract restart-failure data made of the restart type, a blocked-by-service flag, a reason and
 * a duration; typeAdapter returns the Gson adapter that converts it to and from JSON.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class RestartFailedBase {
  public abstract RestartType type();
  public abstract boolean blockedByService();
  public abstract RestartReason reason();
  public abstract long duration();

  public static TypeAdapter<RestartFailedBase> typeAdapter(Gson gson) {
    return new AutoValue_RestartFailed.RestartFailedTypeAdapter(gson);
  }
}
