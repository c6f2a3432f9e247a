package com.talnolio.jrebel.android.studio;

/**
 * Reads settings objects from properties with the plug-in's codec.
 */
public class ArgumentsLoader {
  public static final ArgumentsLoader loader = new ArgumentsLoader(GsonProvider.gson);

  private final Gson2 gson;

  ArgumentsLoader(Gson2 gson) {
    this.gson = gson;
  }

  public <T> T load(PropertiesReader reader, Class<T> type) {
    return gson.getAdapter(type).readProperties(reader, "");
  }
}
