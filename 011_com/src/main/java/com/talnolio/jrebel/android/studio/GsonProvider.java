/*
 * Builds one shared Gson2 at class load from the argument adapter factory plus an
 * InstrumentationConfig adapter.
 */
package com.talnolio.jrebel.android.studio;

public class GsonProvider {

  public static final Gson2 gson = new Gson2.Builder()
      .registerTypeAdapterFactory(TypeAdapterFactories.factory())
      .registerTypeAdapter(InstrumentationConfig.class, new InstrumentationConfig.InstrumentationConfigAdapter())
      .build();
}
