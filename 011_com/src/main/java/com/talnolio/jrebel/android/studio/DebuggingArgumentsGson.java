/*
 * Converts ProcessSettings to and from named properties. The nested adapter fetches one typed
 * adapter per field from a Gson2 instance when it is constructed. Reading pulls the five values by
 * property name and builds a ProcessSettingsImpl from them. Writing pulls the same values through
 * the ProcessSettings accessors and emits each non-null one under the same names. The untyped
 * read/write overrides let the adapter be used wherever a PropertiesAdapter is expected.
 */
package com.talnolio.jrebel.android.studio;

abstract class DebuggingArgumentsGson extends DebuggingArgumentsBase {
  /**
   * Passes every argument straight to DebuggingArgumentsBase, so the null check on
   * disableInstrumenting applies here too.
   */
  DebuggingArgumentsGson(Boolean disableReloadingClasses, Boolean disableOverridingMethods, InstrumentationConfig disableInstrumenting, Integer reloadableBucketSize, Integer maxClassesPerDex) {
    super(disableReloadingClasses, disableOverridingMethods, disableInstrumenting, reloadableBucketSize, maxClassesPerDex);
  }
  public static final class DebuggingArgumentsTypeAdapter extends PropertiesAdapter {
    /**
     * Adapters are looked up once and reused for every read and write; both Boolean fields share
     * the Boolean.class lookup, and both Integer fields share the Integer.class lookup.
     */
    public DebuggingArgumentsTypeAdapter(Gson2 gson) {
      disableReloadingClassesAdapter = gson.getAdapter(Boolean.class);
      disableOverridingMethodsAdapter = gson.getAdapter(Boolean.class);
      disableInstrumentingAdapter = gson.getAdapter(InstrumentationConfig.class);
      reloadableBucketSizeAdapter = gson.getAdapter(Integer.class);
      maxClassesPerDexAdapter = gson.getAdapter(Integer.class);
    }
    public ProcessSettings readDebuggingArguments(PropertiesReader reader) {
      Boolean disableReloadingClasses = disableReloadingClassesAdapter.read(reader, "disableReloadingClasses");
      Boolean disableOverridingMethods = disableOverridingMethodsAdapter.read(reader, "disableOverridingMethods");
      InstrumentationConfig disableInstrumenting = disableInstrumentingAdapter.read(reader, "disableInstrumenting");
      Integer reloadableBucketSize = reloadableBucketSizeAdapter.read(reader, "reloadableBucketSize");
      Integer maxClassesPerDex = maxClassesPerDexAdapter.read(reader, "maxClassesPerDex");
      // Arguments go in the same order the base constructor uses: disableReloadingClasses,
      // disableOverridingMethods, disableInstrumenting, reloadableBucketSize, maxClassesPerDex.
      return new ProcessSettingsImpl(disableReloadingClasses, disableOverridingMethods, disableInstrumenting, reloadableBucketSize, maxClassesPerDex);
    }
    /**
     * Property names match the ones readDebuggingArguments uses, so a written value can be read
     * back. A null optional field produces no property rather than an explicit null entry.
     */
    public void writeDebuggingArguments(PropertiesWriter writer, ProcessSettings arguments) {
      Boolean disableReloadingClasses = arguments.enableLog();
      if (disableReloadingClasses != null) {
        disableReloadingClassesAdapter.write(writer, "disableReloadingClasses", disableReloadingClasses);
      }
      Boolean disableOverridingMethods = arguments.enableTrace();
      if (disableOverridingMethods != null) {
        disableOverridingMethodsAdapter.write(writer, "disableOverridingMethods", disableOverridingMethods);
      }
      // Written with no null guard because instrumentingSettings is required to be non-null by the
      // base constructor.
      disableInstrumentingAdapter.write(writer, "disableInstrumenting", arguments.instrumentingSettings());
      Integer reloadableBucketSize = arguments.maxThreads();
      if (reloadableBucketSize != null) {
        reloadableBucketSizeAdapter.write(writer, "reloadableBucketSize", reloadableBucketSize);
      }
      Integer maxClassesPerDex = arguments.dex2oatThreads();
      if (maxClassesPerDex != null) {
        maxClassesPerDexAdapter.write(writer, "maxClassesPerDex", maxClassesPerDex);
      }
    }
    // Untyped entry points delegating to the typed read/write above
    @Override
    public Object read(PropertiesReader reader) {
      return readDebuggingArguments(reader);
    }
    @Override
    public void write(PropertiesWriter writer, Object value) {
      // A value that is not a ProcessSettings fails here with ClassCastException.
      writeDebuggingArguments(writer, (ProcessSettings) value);
    }
    private final TypeAdapter2<Boolean> disableReloadingClassesAdapter;
    private final TypeAdapter2<Boolean> disableOverridingMethodsAdapter;
    private final TypeAdapter2<InstrumentationConfig> disableInstrumentingAdapter;
    private final TypeAdapter2<Integer> reloadableBucketSizeAdapter;
    private final TypeAdapter2<Integer> maxClassesPerDexAdapter;
  }
}
