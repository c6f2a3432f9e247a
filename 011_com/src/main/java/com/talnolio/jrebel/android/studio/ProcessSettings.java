/*
 * Declares nullable process options and hands their serialization to the DebuggingArgumentsGson
 * adapter, which the factory returns for ProcessSettings types.
 */
package com.talnolio.jrebel.android.studio;

public abstract class ProcessSettings {

  public abstract Boolean enableLog();

  public abstract Boolean enableTrace();

  public abstract InstrumentationConfig instrumentingSettings();

  public abstract Integer maxThreads();

  public abstract Integer dex2oatThreads();

  public static TypeAdapter2<ProcessSettings> typeAdapter(Gson2 gson) {
    return new DebuggingArgumentsGson.DebuggingArgumentsTypeAdapter(gson);
  }
}
