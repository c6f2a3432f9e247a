/*
 * Abstract common event data exposing a timestamp; typeAdapter returns the Gson adapter that reads
 * and writes it.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

public abstract class CommonBase {
  public abstract long timestamp();

  public static TypeAdapter<CommonBase> typeAdapter(Gson gson) {
    return new AutoValue_CommonInfo.CommonInfoTypeAdapter(gson);
  }
}
