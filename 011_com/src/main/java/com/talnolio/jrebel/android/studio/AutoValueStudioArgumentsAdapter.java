package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.args.StudioArguments;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The value class of {@link StudioArguments} and its adapter: each argument is a property of its own name
 * (jrebel.android.NAME as a system property, NAME in the project's jrebel.properties).
 */
public final class AutoValueStudioArgumentsAdapter {

  private AutoValueStudioArgumentsAdapter() {
  }

  public static final class Adapter extends TypeAdapterBase<StudioArguments> {
    private final TypeAdapter2<Boolean> booleanAdapter;
    private final TypeAdapter2<Integer> integerAdapter;
    private final TypeAdapter2<String> stringAdapter;
    private final TypeAdapter2<File> fileAdapter;
    private final TypeAdapter2<List<String>> listAdapter;

    public Adapter(Gson2 gson) {
      booleanAdapter = gson.getAdapter(Boolean.class);
      integerAdapter = gson.getAdapter(Integer.class);
      stringAdapter = gson.getAdapter(String.class);
      fileAdapter = gson.getAdapter(File.class);
      try {
        // the lists are written as the accessor's annotations say
        listAdapter = gson.getAdapter(GsonTypes.newParameterizedType(List.class, String.class),
            new HashSet<Annotation>(Arrays.asList(StudioArguments.class.getMethod("gradleArguments").getAnnotations())));
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public Object readValue(PropertiesReader reader) {
      Value value = new Value();
      value.test = isSet(reader, "test");
      value.metrics = isSet(reader, "metrics");
      value.logServiceGc = isSet(reader, "logServiceGc");
      value.jrebelDir = fileAdapter.read(reader, "jrebel.dir"); // the name the service ignores in jrebel.properties
      value.serviceJavaMaxHeapSize = stringAdapter.read(reader, "serviceJavaMaxHeapSize");
      value.headless = stringAdapter.read(reader, "headless");
      value.debuggerPort = integerAdapter.read(reader, "debuggerPort");
      value.forceAbBucket = integerAdapter.read(reader, "forceAbBucket");
      value.callItADay = isSet(reader, "callItADay");
      value.gradleArguments = listAdapter.read(reader, "gradleArguments");
      value.pmInstallOptions = listAdapter.read(reader, "pmInstallOptions");
      value.enableIsolatedGradleBuild = booleanAdapter.read(reader, "enableIsolatedGradleBuild");
      return value;
    }

    private boolean isSet(PropertiesReader reader, String name) {
      return Boolean.TRUE.equals(booleanAdapter.read(reader, name));
    }

    @Override
    public void writeValue(PropertiesWriter writer, Object object) {
      StudioArguments value = (StudioArguments) object;
      booleanAdapter.write(writer, "test", value.test());
      booleanAdapter.write(writer, "metrics", value.metrics());
      booleanAdapter.write(writer, "logServiceGc", value.logServiceGc());
      fileAdapter.write(writer, "jrebel.dir", value.jrebelDir());
      stringAdapter.write(writer, "serviceJavaMaxHeapSize", value.serviceJavaMaxHeapSize());
      stringAdapter.write(writer, "headless", value.headless());
      integerAdapter.write(writer, "debuggerPort", value.debuggerPort());
      integerAdapter.write(writer, "forceAbBucket", value.forceAbBucket());
      booleanAdapter.write(writer, "callItADay", value.callItADay());
      listAdapter.write(writer, "gradleArguments", value.gradleArguments());
      listAdapter.write(writer, "pmInstallOptions", value.pmInstallOptions());
      booleanAdapter.write(writer, "enableIsolatedGradleBuild", value.getEnableIsolatedGradleBuild());
    }
  }

  static final class Value extends StudioArguments implements Cloneable {
    private boolean test;
    private boolean metrics;
    private boolean logServiceGc;
    private File jrebelDir;
    private String serviceJavaMaxHeapSize;
    private String headless;
    private Integer debuggerPort;
    private Integer forceAbBucket;
    private boolean callItADay;
    private List<String> gradleArguments;
    private List<String> pmInstallOptions;
    private Boolean enableIsolatedGradleBuild;

    public boolean test() { return test; }
    public boolean metrics() { return metrics; }
    public boolean logServiceGc() { return logServiceGc; }
    public File jrebelDir() { return jrebelDir; }
    public String serviceJavaMaxHeapSize() { return serviceJavaMaxHeapSize; }
    public String headless() { return headless; }
    public Integer debuggerPort() { return debuggerPort; }
    public Integer forceAbBucket() { return forceAbBucket; }
    public boolean callItADay() { return callItADay; }
    public List<String> gradleArguments() { return gradleArguments; }
    public List<String> pmInstallOptions() { return pmInstallOptions; }
    public Boolean getEnableIsolatedGradleBuild() { return enableIsolatedGradleBuild; }
    public boolean isEnabled() { return Boolean.TRUE.equals(enableIsolatedGradleBuild); }
    public Boolean getEnabledValue() { return enableIsolatedGradleBuild; }

    @Override
    public Builder toBuilder() {
      final Value copy;
      try {
        copy = (Value) clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
      return new Builder() {
        @Override
        public Builder setServiceJavaMaxHeapSize(String serviceJavaMaxHeapSize) {
          copy.serviceJavaMaxHeapSize = serviceJavaMaxHeapSize;
          return this;
        }

        @Override
        public StudioArguments build() {
          return copy;
        }
      };
    }
  }
}
