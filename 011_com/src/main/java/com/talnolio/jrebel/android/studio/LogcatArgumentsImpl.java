/*
 * Reads and writes runtime settings (logcat level, work-file retention, aapt2 path and processor
 * override) as named properties, and builds a LogcatArgumentsImpl on read. The nested adapter
 * fixes its field adapters at construction. On read it fills defaults for a missing level and
 * work-file flag. On write it omits the two optional fields when they are null, so reading them
 * back yields null again.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;

final class LogcatArgumentsImpl extends ExtraArgumentsBase {

  LogcatArgumentsImpl(LogcatLevel logcatLevel, boolean keepWorkFiles, Path aapt2Executable, Integer overrideAvailableProcessors) {
    super(logcatLevel, keepWorkFiles, aapt2Executable, overrideAvailableProcessors);
  }

  public static final class LogcatArgumentsTypeAdapter extends TypeAdapterBase {

    private final EnumAdapter<LogcatLevel> logcatLevelAdapter;
    private final TypeAdapter2<Boolean> keepWorkFilesAdapter;
    private final TypeAdapter2<Path> aapt2ExecutableAdapter;
    private final TypeAdapter2<Integer> overrideAvailableProcessorsAdapter;

    public LogcatArgumentsTypeAdapter(Gson2 gson) {
      // The cast requires the adapter resolved for the logcatLevel accessor to be an EnumAdapter;
      // if it is not, construction fails with ClassCastException.
      this.logcatLevelAdapter = (EnumAdapter<LogcatLevel>) adapterFor(gson, "logcatLevel", null);
      this.keepWorkFilesAdapter = gson.getAdapter(boolean.class);
      this.aapt2ExecutableAdapter = gson.getAdapter(Path.class);
      this.overrideAvailableProcessorsAdapter = gson.getAdapter(Integer.class);
    }

    public RuntimeSettings read(PropertiesReader reader) {
      // The level is read as a raw string, not through the adapter, so a missing key can fall back
      // to the name DEFAULT before fromString converts it.
      String logcatLevelString = reader.getProperty("logcatLevel");
      if (logcatLevelString == null)
        logcatLevelString = "DEFAULT";
      LogcatLevel logcatLevel = this.logcatLevelAdapter.fromString("logcatLevel", logcatLevelString);
      Boolean keepWorkFiles = this.keepWorkFilesAdapter.read(reader, "keepWorkFiles");
      // A missing key yields null, which must become false before it is unboxed into the
      // constructor's boolean parameter, where null would throw NullPointerException.
      if (keepWorkFiles == null)
        keepWorkFiles = false;
      Path aapt2Executable = this.aapt2ExecutableAdapter.read(reader, "aapt2Executable");
      Integer overrideAvailableProcessors = this.overrideAvailableProcessorsAdapter.read(reader, "overrideAvailableProcessors");
      return new LogcatArgumentsImpl(logcatLevel, keepWorkFiles, aapt2Executable, overrideAvailableProcessors);
    }

    public void write(PropertiesWriter writer, RuntimeSettings value) {
      this.logcatLevelAdapter.write(writer, "logcatLevel", value.logcatLevel());
      this.keepWorkFilesAdapter.write(writer, "keepWorkFiles", value.keepWorkFiles());
      // Skipping null leaves the key absent, so read returns null for it again.
      if (value.aapt2Executable() != null)
        this.aapt2ExecutableAdapter.write(writer, "aapt2Executable", value.aapt2Executable());
      if (value.overrideAvailableProcessors() != null)
        this.overrideAvailableProcessorsAdapter.write(writer, "overrideAvailableProcessors", value.overrideAvailableProcessors());
    }

    // Looks up the adapter for the accessor's return type, keeping its qualifier annotations.
    private TypeAdapter2 adapterFor(Gson2 gson, String name, java.lang.reflect.Type type) {
      try {
        // Looks up the accessor declared on RuntimeSettings itself, so annotations placed only on
        // overriding methods in subclasses are not collected.
        java.lang.reflect.Method method = RuntimeSettings.class.getDeclaredMethod(name);
        java.util.Set<java.lang.annotation.Annotation> annotations = new java.util.LinkedHashSet();
        for (java.lang.annotation.Annotation annotation : method.getAnnotations()) {
          if (annotation.annotationType().isAnnotationPresent(ConfigAnnotation.class)) {
            annotations.add(annotation);
          }
        }
        java.lang.reflect.Type receiverType = method.getGenericReturnType();
        // The only call passes null, so the generic return type is used unchanged.
        if (type != null) {
          if (receiverType instanceof java.lang.reflect.ParameterizedType) {
            receiverType = GsonTypes.newParameterizedType(((java.lang.reflect.ParameterizedType) receiverType).getRawType(),
                type);
          } else if (receiverType instanceof java.lang.reflect.TypeVariable) {
            receiverType = type;
          }
        }
        return gson.getAdapter(receiverType, annotations);
      } catch (java.lang.NoSuchMethodException impossible) {
        throw new java.lang.RuntimeException("No method named " + name, impossible);
      }
    }

    @Override
    public Object readValue(PropertiesReader reader) {
      return read(reader);
    }

    @Override
    public void writeValue(PropertiesWriter writer, Object value) {
      // Throws ClassCastException if value is not a RuntimeSettings.
      write(writer, (RuntimeSettings) value);
    }
  }
}
