/*
 * Reads and writes the project run configuration as named properties and builds a
 * ProjectArgumentsImpl from them. The configuration holds 28 licence, user, Gradle, path, activity
 * and session options. The nested adapter resolves one field adapter per option when it is
 * constructed. Read pulls each key in constructor order and substitutes false for missing
 * primitive flags, and write emits the same keys but skips optional fields that are null. Two keys
 * differ from the field names, appDataDir for dataDir and activity for activityClass, and read and
 * write must agree on both.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;
import java.nio.file.Path;
import java.util.List;

final class ProjectArgumentsImpl extends MainArgumentsBase {

  /**
   * Arguments must stay in the superclass constructor's order; many neighbouring parameters share
   * a type (String, Path, List<String>), so a swap still compiles and puts values under the wrong
   * name. Boxed Booleans (enableMetrics, experimental) may be null; primitive ones cannot.
   */
  ProjectArgumentsImpl(LicenseType licenseType, String userEmail, List<String> zeroIds, Boolean enableMetrics, boolean sendTimeline, String serviceId, Path projectJdk, Path gradleHomePath, List<String> gradleArguments, String bundledM2RepoPath, String moduleGradlePath, Path logsDir, Path dataDir, Path jrebelGradleDirRoot, String projectRandomId, String probableApplicationId, String applicationBuildVariant, Path projectRoot, String activityClass, List<String> pmInstallOptions, List<String> activityExtraFlags, Integer ideAndServiceCommunicationPort, boolean attachDebugger, Boolean experimental, boolean draft, Integer forceAbBucket, Path jrebelAndroidHomeDir, boolean warmup) {
    super(licenseType, userEmail, zeroIds, enableMetrics, sendTimeline, serviceId, projectJdk, gradleHomePath, gradleArguments, bundledM2RepoPath, moduleGradlePath, logsDir, dataDir, jrebelGradleDirRoot, projectRandomId, probableApplicationId, applicationBuildVariant, projectRoot, activityClass, pmInstallOptions, activityExtraFlags, ideAndServiceCommunicationPort, attachDebugger, experimental, draft, forceAbBucket, jrebelAndroidHomeDir, warmup);
  }

  public static final class ProjectArgumentsTypeAdapter extends TypeAdapterBase {

    private final TypeAdapter2<LicenseType> licenseTypeAdapter;
    private final TypeAdapter2<String> userEmailAdapter;
    /**
     * List fields use adapterFor so the lookup sees List<String> and any qualifier annotations on
     * the RunConfig accessor, which a Class literal cannot carry.
     */
    private final TypeAdapter2<List<String>> zeroIdsAdapter;
    /**
     * Boxed-Boolean fields such as this one are read with no default, so an absent key means null;
     * the boolean.class adapters get false in read instead.
     */
    private final TypeAdapter2<Boolean> enableMetricsAdapter;
    private final TypeAdapter2<Boolean> sendTimelineAdapter;
    private final TypeAdapter2<String> serviceIdAdapter;
    private final TypeAdapter2<Path> projectJdkAdapter;
    private final TypeAdapter2<Path> gradleHomePathAdapter;
    private final TypeAdapter2<List<String>> gradleArgumentsAdapter;
    private final TypeAdapter2<String> bundledM2RepoPathAdapter;
    private final TypeAdapter2<String> moduleGradlePathAdapter;
    private final TypeAdapter2<Path> logsDirAdapter;
    private final TypeAdapter2<Path> dataDirAdapter;
    private final TypeAdapter2<Path> jrebelGradleDirRootAdapter;
    private final TypeAdapter2<String> projectRandomIdAdapter;
    private final TypeAdapter2<String> probableApplicationIdAdapter;
    private final TypeAdapter2<String> applicationBuildVariantAdapter;
    private final TypeAdapter2<Path> projectRootAdapter;
    private final TypeAdapter2<String> activityAdapter;
    private final TypeAdapter2<List<String>> pmInstallOptionsAdapter;
    private final TypeAdapter2<List<String>> activityExtraFlagsAdapter;
    private final TypeAdapter2<Integer> ideAndServiceCommunicationPortAdapter;
    private final TypeAdapter2<Boolean> attachDebuggerAdapter;
    private final TypeAdapter2<Boolean> experimentalAdapter;
    private final TypeAdapter2<Boolean> draftAdapter;
    private final TypeAdapter2<Integer> forceAbBucketAdapter;
    private final TypeAdapter2<Path> jrebelAndroidHomeDirAdapter;
    private final TypeAdapter2<Boolean> warmupAdapter;

    /**
     * Every adapter is resolved once here, so a type that cannot be resolved fails when this
     * adapter is built rather than on first read or write.
     */
    public ProjectArgumentsTypeAdapter(Gson2 gson) {
      this.licenseTypeAdapter = gson.getAdapter(LicenseType.class);
      this.userEmailAdapter = gson.getAdapter(String.class);
      // zeroIds, gradleArguments, pmInstallOptions and activityExtraFlags are the four list fields
      // routed through adapterFor.
      this.zeroIdsAdapter = adapterFor(gson, "zeroIds", null);
      this.enableMetricsAdapter = gson.getAdapter(Boolean.class);
      this.sendTimelineAdapter = gson.getAdapter(boolean.class);
      this.serviceIdAdapter = gson.getAdapter(String.class);
      this.projectJdkAdapter = gson.getAdapter(Path.class);
      this.gradleHomePathAdapter = gson.getAdapter(Path.class);
      this.gradleArgumentsAdapter = adapterFor(gson, "gradleArguments", null);
      this.bundledM2RepoPathAdapter = gson.getAdapter(String.class);
      this.moduleGradlePathAdapter = gson.getAdapter(String.class);
      this.logsDirAdapter = gson.getAdapter(Path.class);
      this.dataDirAdapter = gson.getAdapter(Path.class);
      this.jrebelGradleDirRootAdapter = gson.getAdapter(Path.class);
      this.projectRandomIdAdapter = gson.getAdapter(String.class);
      this.probableApplicationIdAdapter = gson.getAdapter(String.class);
      this.applicationBuildVariantAdapter = gson.getAdapter(String.class);
      this.projectRootAdapter = gson.getAdapter(Path.class);
      this.activityAdapter = gson.getAdapter(String.class);
      this.pmInstallOptionsAdapter = adapterFor(gson, "pmInstallOptions", null);
      this.activityExtraFlagsAdapter = adapterFor(gson, "activityExtraFlags", null);
      this.ideAndServiceCommunicationPortAdapter = gson.getAdapter(Integer.class);
      this.attachDebuggerAdapter = gson.getAdapter(boolean.class);
      this.experimentalAdapter = gson.getAdapter(Boolean.class);
      this.draftAdapter = gson.getAdapter(boolean.class);
      this.forceAbBucketAdapter = gson.getAdapter(Integer.class);
      this.jrebelAndroidHomeDirAdapter = gson.getAdapter(Path.class);
      this.warmupAdapter = gson.getAdapter(boolean.class);
    }

    public RunConfig read(PropertiesReader reader) {
      LicenseType licenseType = this.licenseTypeAdapter.read(reader, "licenseType");
      String userEmail = this.userEmailAdapter.read(reader, "userEmail");
      List<String> zeroIds = this.zeroIdsAdapter.read(reader, "zeroIds");
      Boolean enableMetrics = this.enableMetricsAdapter.read(reader, "enableMetrics");
      // A missing sendTimeline reads as null and becomes false, because unboxing null into the
      // constructor's boolean parameter would throw NullPointerException.
      Boolean sendTimeline = this.sendTimelineAdapter.read(reader, "sendTimeline");
      if (sendTimeline == null)
        sendTimeline = false;
      String serviceId = this.serviceIdAdapter.read(reader, "serviceId");
      Path projectJdk = this.projectJdkAdapter.read(reader, "projectJdk");
      Path gradleHomePath = this.gradleHomePathAdapter.read(reader, "gradleHomePath");
      List<String> gradleArguments = this.gradleArgumentsAdapter.read(reader, "gradleArguments");
      String bundledM2RepoPath = this.bundledM2RepoPathAdapter.read(reader, "bundledM2RepoPath");
      String moduleGradlePath = this.moduleGradlePathAdapter.read(reader, "moduleGradlePath");
      Path logsDir = this.logsDirAdapter.read(reader, "logsDir");
      // Stored under appDataDir, not dataDir; write uses the same key.
      Path dataDir = this.dataDirAdapter.read(reader, "appDataDir");
      Path jrebelGradleDirRoot = this.jrebelGradleDirRootAdapter.read(reader, "jrebelGradleDirRoot");
      String projectRandomId = this.projectRandomIdAdapter.read(reader, "projectRandomId");
      String probableApplicationId = this.probableApplicationIdAdapter.read(reader, "probableApplicationId");
      String applicationBuildVariant = this.applicationBuildVariantAdapter.read(reader, "applicationBuildVariant");
      Path projectRoot = this.projectRootAdapter.read(reader, "projectRoot");
      // The activity class name is kept under the key activity.
      String activityClass = this.activityAdapter.read(reader, "activity");
      List<String> pmInstallOptions = this.pmInstallOptionsAdapter.read(reader, "pmInstallOptions");
      List<String> activityExtraFlags = this.activityExtraFlagsAdapter.read(reader, "activityExtraFlags");
      Integer ideAndServiceCommunicationPort = this.ideAndServiceCommunicationPortAdapter.read(reader, "ideAndServiceCommunicationPort");
      Boolean attachDebugger = this.attachDebuggerAdapter.read(reader, "attachDebugger");
      // attachDebugger, draft and warmup follow the same default-to-false rule as sendTimeline.
      if (attachDebugger == null)
        attachDebugger = false;
      // experimental stays null when absent; the constructor takes a Boolean, so no default is
      // needed.
      Boolean experimental = this.experimentalAdapter.read(reader, "experimental");
      Boolean draft = this.draftAdapter.read(reader, "draft");
      if (draft == null)
        draft = false;
      // forceAbBucket likewise stays null when absent, and write only emits it when set.
      Integer forceAbBucket = this.forceAbBucketAdapter.read(reader, "forceAbBucket");
      Path jrebelAndroidHomeDir = this.jrebelAndroidHomeDirAdapter.read(reader, "jrebelAndroidHomeDir");
      Boolean warmup = this.warmupAdapter.read(reader, "warmup");
      if (warmup == null)
        warmup = false;
      return new ProjectArgumentsImpl(licenseType, userEmail, zeroIds, enableMetrics, sendTimeline, serviceId, projectJdk, gradleHomePath, gradleArguments, bundledM2RepoPath, moduleGradlePath, logsDir, dataDir, jrebelGradleDirRoot, projectRandomId, probableApplicationId, applicationBuildVariant, projectRoot, activityClass, pmInstallOptions, activityExtraFlags, ideAndServiceCommunicationPort, attachDebugger, experimental, draft, forceAbBucket, jrebelAndroidHomeDir, warmup);
    }

    /**
     * Write mirrors read key by key. The eleven nullable fields (enableMetrics, gradleHomePath,
     * gradleArguments, bundledM2RepoPath, jrebelGradleDirRoot, projectRandomId, activityClass,
     * pmInstallOptions, activityExtraFlags, experimental, forceAbBucket) are skipped when null, so
     * the key stays absent and read yields null again; all others are written unconditionally.
     */
    public void write(PropertiesWriter writer, RunConfig value) {
      this.licenseTypeAdapter.write(writer, "licenseType", value.licenseType());
      this.userEmailAdapter.write(writer, "userEmail", value.userEmail());
      this.zeroIdsAdapter.write(writer, "zeroIds", value.zeroIds());
      // Skipping null keeps an unset enableMetrics distinct from false on the next read.
      if (value.enableMetrics() != null)
        this.enableMetricsAdapter.write(writer, "enableMetrics", value.enableMetrics());
      this.sendTimelineAdapter.write(writer, "sendTimeline", value.sendTimeline());
      this.serviceIdAdapter.write(writer, "serviceId", value.serviceId());
      this.projectJdkAdapter.write(writer, "projectJdk", value.projectJdk());
      if (value.gradleHomePath() != null)
        this.gradleHomePathAdapter.write(writer, "gradleHomePath", value.gradleHomePath());
      if (value.gradleArguments() != null)
        this.gradleArgumentsAdapter.write(writer, "gradleArguments", value.gradleArguments());
      if (value.bundledM2RepoPath() != null)
        this.bundledM2RepoPathAdapter.write(writer, "bundledM2RepoPath", value.bundledM2RepoPath());
      this.moduleGradlePathAdapter.write(writer, "moduleGradlePath", value.moduleGradlePath());
      this.logsDirAdapter.write(writer, "logsDir", value.logsDir());
      // The key appDataDir must match the one read uses for dataDir; changing only one side would
      // lose the directory on a round trip.
      this.dataDirAdapter.write(writer, "appDataDir", value.dataDir());
      if (value.jrebelGradleDirRoot() != null)
        this.jrebelGradleDirRootAdapter.write(writer, "jrebelGradleDirRoot", value.jrebelGradleDirRoot());
      if (value.projectRandomId() != null)
        this.projectRandomIdAdapter.write(writer, "projectRandomId", value.projectRandomId());
      this.probableApplicationIdAdapter.write(writer, "probableApplicationId", value.probableApplicationId());
      this.applicationBuildVariantAdapter.write(writer, "applicationBuildVariant", value.applicationBuildVariant());
      this.projectRootAdapter.write(writer, "projectRoot", value.projectRoot());
      if (value.activityClass() != null)
        this.activityAdapter.write(writer, "activity", value.activityClass());
      if (value.pmInstallOptions() != null)
        this.pmInstallOptionsAdapter.write(writer, "pmInstallOptions", value.pmInstallOptions());
      if (value.activityExtraFlags() != null)
        this.activityExtraFlagsAdapter.write(writer, "activityExtraFlags", value.activityExtraFlags());
      // The port value comes from ideHttpListeningPort() and is stored under
      // ideAndServiceCommunicationPort, the key read uses to fill the constructor's port argument.
      this.ideAndServiceCommunicationPortAdapter.write(writer, "ideAndServiceCommunicationPort", value.ideHttpListeningPort());
      this.attachDebuggerAdapter.write(writer, "attachDebugger", value.attachDebugger());
      if (value.experimental() != null)
        this.experimentalAdapter.write(writer, "experimental", value.experimental());
      this.draftAdapter.write(writer, "draft", value.draft());
      if (value.forceAbBucket() != null)
        this.forceAbBucketAdapter.write(writer, "forceAbBucket", value.forceAbBucket());
      this.jrebelAndroidHomeDirAdapter.write(writer, "jrebelAndroidHomeDir", value.jrebelAndroidHomeDir());
      this.warmupAdapter.write(writer, "warmup", value.warmup());
    }

    // Looks up the adapter for the accessor's return type, keeping its qualifier annotations.
    private TypeAdapter2 adapterFor(Gson2 gson, String name, java.lang.reflect.Type type) {
      try {
        // The accessor is looked up on RunConfig itself; NoSuchMethodException becomes a
        // RuntimeException, so a renamed accessor breaks adapter construction rather than a later
        // read.
        java.lang.reflect.Method method = RunConfig.class.getDeclaredMethod(name);
        java.util.Set<java.lang.annotation.Annotation> annotations = new java.util.LinkedHashSet();
        for (java.lang.annotation.Annotation annotation : method.getAnnotations()) {
          // Keeps only annotations whose annotation type is itself marked with ConfigAnnotation;
          // the LinkedHashSet preserves declaration order and drops repeats.
          if (annotation.annotationType().isAnnotationPresent(ConfigAnnotation.class)) {
            annotations.add(annotation);
          }
        }
        java.lang.reflect.Type receiverType = method.getGenericReturnType();
        // All four calls here pass null, so the accessor's generic return type, such as
        // List<String>, is used as is. A non-null type would be paired with the raw type through
        // GsonTypes.newParameterizedType, or would replace a bare type-variable return outright.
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
      // Untyped entry point for generic callers; it delegates to the typed read.
      return read(reader);
    }

    @Override
    public void writeValue(PropertiesWriter writer, Object value) {
      // Throws ClassCastException if value is not a RunConfig.
      write(writer, (RunConfig) value);
    }
  }
}
