/*
 * Holds the full run configuration, 28 values, as an immutable value implementing the RunConfig
 * accessors, with value-based equals and hashCode and a nested builder. The constructor enforces
 * which reference fields must be non-null. The builder enforces the same required reference
 * fields, and also requires the four primitive flags, because it tracks them as Boolean so it can
 * tell set from unset. Four list properties carry a ListDelimiter annotation that gives each list
 * its separator character. equals accepts any RunConfig through its accessors, and hashCode mixes
 * all 28 fields in declaration order.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;
import java.nio.file.Path;
import java.util.List;

abstract class MainArgumentsBase extends RunConfig {
  /**
   * Required reference arguments are null-checked in parameter order, and the first null one
   * throws a NullPointerException that names it. The nullable ones are enableMetrics,
   * gradleHomePath, gradleArguments, bundledM2RepoPath, jrebelGradleDirRoot, projectRandomId,
   * activityClass, pmInstallOptions, activityExtraFlags, experimental and forceAbBucket.
   * sendTimeline, attachDebugger, draft and warmup are primitives and cannot be null.
   */
  MainArgumentsBase(LicenseType licenseType, String userEmail, List<String> zeroIds, Boolean enableMetrics, boolean sendTimeline, String serviceId, Path projectJdk, Path gradleHomePath, List<String> gradleArguments, String bundledM2RepoPath, String moduleGradlePath, Path logsDir, Path dataDir, Path jrebelGradleDirRoot, String projectRandomId, String probableApplicationId, String applicationBuildVariant, Path projectRoot, String activityClass, List<String> pmInstallOptions, List<String> activityExtraFlags, Integer ideHttpListeningPort, boolean attachDebugger, Boolean experimental, boolean draft, Integer forceAbBucket, Path jrebelAndroidHomeDir, boolean warmup) {
    if (licenseType == null) {
      throw new NullPointerException("Null licenseType");
    }
    this.licenseType = licenseType;
    if (userEmail == null) {
      throw new NullPointerException("Null userEmail");
    }
    this.userEmail = userEmail;
    if (zeroIds == null) {
      throw new NullPointerException("Null zeroIds");
    }
    // Lists are stored by reference without copying, so changes made through the caller's list
    // after construction show up here and change equals and hashCode results.
    this.zeroIds = zeroIds;
    this.enableMetrics = enableMetrics;
    this.sendTimeline = sendTimeline;
    if (serviceId == null) {
      throw new NullPointerException("Null serviceId");
    }
    this.serviceId = serviceId;
    if (projectJdk == null) {
      throw new NullPointerException("Null projectJdk");
    }
    this.projectJdk = projectJdk;
    this.gradleHomePath = gradleHomePath;
    this.gradleArguments = gradleArguments;
    this.bundledM2RepoPath = bundledM2RepoPath;
    if (moduleGradlePath == null) {
      throw new NullPointerException("Null moduleGradlePath");
    }
    this.moduleGradlePath = moduleGradlePath;
    if (logsDir == null) {
      throw new NullPointerException("Null logsDir");
    }
    this.logsDir = logsDir;
    if (dataDir == null) {
      throw new NullPointerException("Null dataDir");
    }
    this.dataDir = dataDir;
    this.jrebelGradleDirRoot = jrebelGradleDirRoot;
    this.projectRandomId = projectRandomId;
    if (probableApplicationId == null) {
      throw new NullPointerException("Null probableApplicationId");
    }
    this.probableApplicationId = probableApplicationId;
    if (applicationBuildVariant == null) {
      throw new NullPointerException("Null applicationBuildVariant");
    }
    this.applicationBuildVariant = applicationBuildVariant;
    if (projectRoot == null) {
      throw new NullPointerException("Null projectRoot");
    }
    this.projectRoot = projectRoot;
    this.activityClass = activityClass;
    this.pmInstallOptions = pmInstallOptions;
    this.activityExtraFlags = activityExtraFlags;
    if (ideHttpListeningPort == null) {
      throw new NullPointerException("Null ideHttpListeningPort");
    }
    this.ideHttpListeningPort = ideHttpListeningPort;
    this.attachDebugger = attachDebugger;
    this.experimental = experimental;
    this.draft = draft;
    this.forceAbBucket = forceAbBucket;
    if (jrebelAndroidHomeDir == null) {
      throw new NullPointerException("Null jrebelAndroidHomeDir");
    }
    this.jrebelAndroidHomeDir = jrebelAndroidHomeDir;
    this.warmup = warmup;
  }

  @Override
  public LicenseType licenseType() {
    return licenseType;
  }

  @Override
  public String userEmail() {
    return userEmail;
  }

  /**
   * ListDelimiter marks zeroIds with ',' as its separator, while gradleArguments, pmInstallOptions
   * and activityExtraFlags use a space.
   */
  @ListDelimiter(value = ',')
  @Override
  public List<String> zeroIds() {
    return zeroIds;
  }

  /**
   * Boxed Boolean, so null is possible and distinct from false; equals and hashCode treat null as
   * its own value.
   */
  @Override
  public Boolean enableMetrics() {
    return enableMetrics;
  }

  @Override
  public boolean sendTimeline() {
    return sendTimeline;
  }

  @Override
  public String serviceId() {
    return serviceId;
  }

  @Override
  public Path projectJdk() {
    return projectJdk;
  }

  @Override
  public Path gradleHomePath() {
    return gradleHomePath;
  }

  /**
   * A space separator means an argument that itself contains a space could not be told apart from
   * two arguments once joined with this delimiter.
   */
  @ListDelimiter(value = ' ')
  @Override
  public List<String> gradleArguments() {
    return gradleArguments;
  }

  @Override
  public String bundledM2RepoPath() {
    return bundledM2RepoPath;
  }

  @Override
  public String moduleGradlePath() {
    return moduleGradlePath;
  }

  @Override
  public Path logsDir() {
    return logsDir;
  }

  @Override
  public Path dataDir() {
    return dataDir;
  }

  @Override
  public Path jrebelGradleDirRoot() {
    return jrebelGradleDirRoot;
  }

  @Override
  public String projectRandomId() {
    return projectRandomId;
  }

  @Override
  public String probableApplicationId() {
    return probableApplicationId;
  }

  @Override
  public String applicationBuildVariant() {
    return applicationBuildVariant;
  }

  @Override
  public Path projectRoot() {
    return projectRoot;
  }

  @Override
  public String activityClass() {
    return activityClass;
  }

  /**
   * May be null, unlike zeroIds, which the constructor requires.
   */
  @ListDelimiter(value = ' ')
  @Override
  public List<String> pmInstallOptions() {
    return pmInstallOptions;
  }

  @ListDelimiter(value = ' ')
  @Override
  public List<String> activityExtraFlags() {
    return activityExtraFlags;
  }

  @Override
  public Integer ideHttpListeningPort() {
    return ideHttpListeningPort;
  }

  @Override
  public boolean attachDebugger() {
    return attachDebugger;
  }

  /**
   * Nullable Boolean like enableMetrics, whereas the nearby attachDebugger, draft and warmup are
   * primitives that always hold true or false.
   */
  @Override
  public Boolean experimental() {
    return experimental;
  }

  @Override
  public boolean draft() {
    return draft;
  }

  /**
   * Nullable Integer; null means no value was given, which is not the same as zero.
   */
  @Override
  public Integer forceAbBucket() {
    return forceAbBucket;
  }

  @Override
  public Path jrebelAndroidHomeDir() {
    return jrebelAndroidHomeDir;
  }

  @Override
  public boolean warmup() {
    return warmup;
  }

  @Override
  public String toString() {
    return "MainArguments{"
         +  "licenseType=" + licenseType
         + ", userEmail=" + userEmail
         + ", zeroIds=" + zeroIds
         + ", enableMetrics=" + enableMetrics
         + ", sendTimeline=" + sendTimeline
         + ", serviceId=" + serviceId
         + ", projectJdk=" + projectJdk
         + ", gradleHomePath=" + gradleHomePath
         + ", gradleArguments=" + gradleArguments
         + ", bundledM2RepoPath=" + bundledM2RepoPath
         + ", moduleGradlePath=" + moduleGradlePath
         + ", logsDir=" + logsDir
         + ", dataDir=" + dataDir
         + ", jrebelGradleDirRoot=" + jrebelGradleDirRoot
         + ", projectRandomId=" + projectRandomId
         + ", probableApplicationId=" + probableApplicationId
         + ", applicationBuildVariant=" + applicationBuildVariant
         + ", projectRoot=" + projectRoot
         + ", activityClass=" + activityClass
         + ", pmInstallOptions=" + pmInstallOptions
         + ", activityExtraFlags=" + activityExtraFlags
         + ", ideHttpListeningPort=" + ideHttpListeningPort
         + ", attachDebugger=" + attachDebugger
         + ", experimental=" + experimental
         + ", draft=" + draft
         + ", forceAbBucket=" + forceAbBucket
         + ", jrebelAndroidHomeDir=" + jrebelAndroidHomeDir
         + ", warmup=" + warmup
         + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RunConfig) {
      RunConfig that = (RunConfig) o;
      // Required fields are compared with plain equals. The eleven nullable fields use the
      // null-check-then-equals pattern, and the four primitive flags use ==. Comparison stops at
      // the first field that differs.
      return (this.licenseType.equals(that.licenseType()))
           && (this.userEmail.equals(that.userEmail()))
           && (this.zeroIds.equals(that.zeroIds()))
           && ((this.enableMetrics == null) ? (that.enableMetrics() == null) : this.enableMetrics.equals(that.enableMetrics()))
           && (this.sendTimeline == that.sendTimeline())
           && (this.serviceId.equals(that.serviceId()))
           && (this.projectJdk.equals(that.projectJdk()))
           && ((this.gradleHomePath == null) ? (that.gradleHomePath() == null) : this.gradleHomePath.equals(that.gradleHomePath()))
           && ((this.gradleArguments == null) ? (that.gradleArguments() == null) : this.gradleArguments.equals(that.gradleArguments()))
           && ((this.bundledM2RepoPath == null) ? (that.bundledM2RepoPath() == null) : this.bundledM2RepoPath.equals(that.bundledM2RepoPath()))
           && (this.moduleGradlePath.equals(that.moduleGradlePath()))
           && (this.logsDir.equals(that.logsDir()))
           && (this.dataDir.equals(that.dataDir()))
           && ((this.jrebelGradleDirRoot == null) ? (that.jrebelGradleDirRoot() == null) : this.jrebelGradleDirRoot.equals(that.jrebelGradleDirRoot()))
           && ((this.projectRandomId == null) ? (that.projectRandomId() == null) : this.projectRandomId.equals(that.projectRandomId()))
           && (this.probableApplicationId.equals(that.probableApplicationId()))
           && (this.applicationBuildVariant.equals(that.applicationBuildVariant()))
           && (this.projectRoot.equals(that.projectRoot()))
           && ((this.activityClass == null) ? (that.activityClass() == null) : this.activityClass.equals(that.activityClass()))
           && ((this.pmInstallOptions == null) ? (that.pmInstallOptions() == null) : this.pmInstallOptions.equals(that.pmInstallOptions()))
           && ((this.activityExtraFlags == null) ? (that.activityExtraFlags() == null) : this.activityExtraFlags.equals(that.activityExtraFlags()))
           && (this.ideHttpListeningPort.equals(that.ideHttpListeningPort()))
           && (this.attachDebugger == that.attachDebugger())
           && ((this.experimental == null) ? (that.experimental() == null) : this.experimental.equals(that.experimental()))
           && (this.draft == that.draft())
           && ((this.forceAbBucket == null) ? (that.forceAbBucket() == null) : this.forceAbBucket.equals(that.forceAbBucket()))
           && (this.jrebelAndroidHomeDir.equals(that.jrebelAndroidHomeDir()))
           && (this.warmup == that.warmup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each of the 28 fields in declaration order, multiply by 1000003 and XOR in its hash,
    // using 0 for a null field and 1231 or 1237 for a primitive flag. Overflow wraps, and
    // reordering fields would change every resulting hash.
    int h = 1;
    h *= 1000003;
    h ^= this.licenseType.hashCode();
    h *= 1000003;
    h ^= this.userEmail.hashCode();
    h *= 1000003;
    h ^= this.zeroIds.hashCode();
    h *= 1000003;
    h ^= (enableMetrics == null) ? 0 : this.enableMetrics.hashCode();
    h *= 1000003;
    h ^= this.sendTimeline ? 1231 : 1237;
    h *= 1000003;
    h ^= this.serviceId.hashCode();
    h *= 1000003;
    h ^= this.projectJdk.hashCode();
    h *= 1000003;
    h ^= (gradleHomePath == null) ? 0 : this.gradleHomePath.hashCode();
    h *= 1000003;
    h ^= (gradleArguments == null) ? 0 : this.gradleArguments.hashCode();
    h *= 1000003;
    h ^= (bundledM2RepoPath == null) ? 0 : this.bundledM2RepoPath.hashCode();
    h *= 1000003;
    h ^= this.moduleGradlePath.hashCode();
    h *= 1000003;
    h ^= this.logsDir.hashCode();
    h *= 1000003;
    h ^= this.dataDir.hashCode();
    h *= 1000003;
    h ^= (jrebelGradleDirRoot == null) ? 0 : this.jrebelGradleDirRoot.hashCode();
    h *= 1000003;
    h ^= (this.projectRandomId == null) ? 0 : this.projectRandomId.hashCode();
    h *= 1000003;
    h ^= this.probableApplicationId.hashCode();
    h *= 1000003;
    h ^= this.applicationBuildVariant.hashCode();
    h *= 1000003;
    h ^= this.projectRoot.hashCode();
    h *= 1000003;
    h ^= (activityClass == null) ? 0 : this.activityClass.hashCode();
    h *= 1000003;
    h ^= (pmInstallOptions == null) ? 0 : this.pmInstallOptions.hashCode();
    h *= 1000003;
    h ^= (activityExtraFlags == null) ? 0 : this.activityExtraFlags.hashCode();
    h *= 1000003;
    h ^= this.ideHttpListeningPort.hashCode();
    h *= 1000003;
    h ^= this.attachDebugger ? 1231 : 1237;
    h *= 1000003;
    h ^= (experimental == null) ? 0 : this.experimental.hashCode();
    h *= 1000003;
    h ^= this.draft ? 1231 : 1237;
    h *= 1000003;
    h ^= (forceAbBucket == null) ? 0 : this.forceAbBucket.hashCode();
    h *= 1000003;
    h ^= this.jrebelAndroidHomeDir.hashCode();
    h *= 1000003;
    h ^= this.warmup ? 1231 : 1237;
    return h;
  }

  /**
   * The field types mirror the constructor parameters: the four primitive booleans can never be
   * unset here, while the builder keeps them boxed.
   */
  private final LicenseType licenseType;
  private final String userEmail;
  private final List<String> zeroIds;
  private final Boolean enableMetrics;
  private final boolean sendTimeline;
  private final String serviceId;
  private final Path projectJdk;
  private final Path gradleHomePath;
  private final List<String> gradleArguments;
  private final String bundledM2RepoPath;
  private final String moduleGradlePath;
  private final Path logsDir;
  private final Path dataDir;
  private final Path jrebelGradleDirRoot;
  private final String projectRandomId;
  private final String probableApplicationId;
  private final String applicationBuildVariant;
  private final Path projectRoot;
  private final String activityClass;
  private final List<String> pmInstallOptions;
  private final List<String> activityExtraFlags;
  private final Integer ideHttpListeningPort;
  private final boolean attachDebugger;
  private final Boolean experimental;
  private final boolean draft;
  private final Integer forceAbBucket;
  private final Path jrebelAndroidHomeDir;
  private final boolean warmup;

  /**
   * Every field starts null and means unset. Setters for required reference fields reject null
   * immediately; setters for optional fields accept null, which leaves or puts that field back in
   * the unset state.
   */
  static final class MainArgumentsBuilder extends RunConfigBuilder {
    private LicenseType licenseType;
    private String userEmail;
    private List<String> zeroIds;
    private Boolean enableMetrics;
    /**
     * Boxed so that build can tell a flag never set apart from one set to false; the setter takes
     * a primitive, so once set it can never be null again.
     */
    private Boolean sendTimeline;
    private String serviceId;
    private Path projectJdk;
    private Path gradleHomePath;
    private List<String> gradleArguments;
    private String bundledM2RepoPath;
    private String moduleGradlePath;
    private Path logsDir;
    private Path dataDir;
    private Path jrebelGradleDirRoot;
    private String projectRandomId;
    private String probableApplicationId;
    private String applicationBuildVariant;
    private Path projectRoot;
    private String activityClass;
    private List<String> pmInstallOptions;
    private List<String> activityExtraFlags;
    private Integer ideHttpListeningPort;
    private Boolean attachDebugger;
    private Boolean experimental;
    private Boolean draft;
    private Integer forceAbBucket;
    private Path jrebelAndroidHomeDir;
    private Boolean warmup;

    @Override
    public RunConfigBuilder setLicenseType(LicenseType licenseType) {
      if (licenseType == null) {
        throw new NullPointerException("Null licenseType");
      }
      this.licenseType = licenseType;
      return this;
    }

    @Override
    public RunConfigBuilder setUserEmail(String userEmail) {
      if (userEmail == null) {
        throw new NullPointerException("Null userEmail");
      }
      this.userEmail = userEmail;
      return this;
    }

    /**
     * The list is kept by reference, so later changes made through the caller's list reach the
     * built object as well.
     */
    @Override
    public RunConfigBuilder setZeroIds(List<String> zeroIds) {
      if (zeroIds == null) {
        throw new NullPointerException("Null zeroIds");
      }
      this.zeroIds = zeroIds;
      return this;
    }

    /**
     * Accepts null, which clears a value set earlier; build does not require this field.
     */
    @Override
    public RunConfigBuilder setEnableMetrics(Boolean enableMetrics) {
      this.enableMetrics = enableMetrics;
      return this;
    }

    @Override
    public RunConfigBuilder setSendTimeline(boolean sendTimeline) {
      this.sendTimeline = sendTimeline;
      return this;
    }

    @Override
    public RunConfigBuilder setServiceId(String serviceId) {
      if (serviceId == null) {
        throw new NullPointerException("Null serviceId");
      }
      this.serviceId = serviceId;
      return this;
    }

    @Override
    public RunConfigBuilder setProjectJdk(Path projectJdk) {
      if (projectJdk == null) {
        throw new NullPointerException("Null projectJdk");
      }
      this.projectJdk = projectJdk;
      return this;
    }

    /**
     * Optional, so there is no null check, and build leaves it out of the missing-properties
     * report.
     */
    @Override
    public RunConfigBuilder setGradleHomePath(Path gradleHomePath) {
      this.gradleHomePath = gradleHomePath;
      return this;
    }

    @Override
    public RunConfigBuilder setGradleArguments(List<String> gradleArguments) {
      this.gradleArguments = gradleArguments;
      return this;
    }

    @Override
    public RunConfigBuilder setBundledM2RepoPath(String bundledM2RepoPath) {
      this.bundledM2RepoPath = bundledM2RepoPath;
      return this;
    }

    @Override
    public RunConfigBuilder setModuleGradlePath(String moduleGradlePath) {
      if (moduleGradlePath == null) {
        throw new NullPointerException("Null moduleGradlePath");
      }
      this.moduleGradlePath = moduleGradlePath;
      return this;
    }

    @Override
    public RunConfigBuilder setLogsDir(Path logsDir) {
      if (logsDir == null) {
        throw new NullPointerException("Null logsDir");
      }
      this.logsDir = logsDir;
      return this;
    }

    @Override
    public RunConfigBuilder setDataDir(Path dataDir) {
      if (dataDir == null) {
        throw new NullPointerException("Null dataDir");
      }
      this.dataDir = dataDir;
      return this;
    }

    @Override
    public RunConfigBuilder setJrebelGradleDirRoot(Path jrebelGradleDirRoot) {
      this.jrebelGradleDirRoot = jrebelGradleDirRoot;
      return this;
    }

    @Override
    public RunConfigBuilder setProjectRandomId(String projectRandomId) {
      this.projectRandomId = projectRandomId;
      return this;
    }

    @Override
    public RunConfigBuilder setProbableApplicationId(String probableApplicationId) {
      if (probableApplicationId == null) {
        throw new NullPointerException("Null probableApplicationId");
      }
      this.probableApplicationId = probableApplicationId;
      return this;
    }

    @Override
    public RunConfigBuilder setApplicationBuildVariant(String applicationBuildVariant) {
      if (applicationBuildVariant == null) {
        throw new NullPointerException("Null applicationBuildVariant");
      }
      this.applicationBuildVariant = applicationBuildVariant;
      return this;
    }

    @Override
    public RunConfigBuilder setProjectRoot(Path projectRoot) {
      if (projectRoot == null) {
        throw new NullPointerException("Null projectRoot");
      }
      this.projectRoot = projectRoot;
      return this;
    }

    @Override
    public RunConfigBuilder setActivityClass(String activityClass) {
      this.activityClass = activityClass;
      return this;
    }

    @Override
    public RunConfigBuilder setPmInstallOptions(List<String> pmInstallOptions) {
      this.pmInstallOptions = pmInstallOptions;
      return this;
    }

    @Override
    public RunConfigBuilder setActivityExtraFlags(List<String> activityExtraFlags) {
      this.activityExtraFlags = activityExtraFlags;
      return this;
    }

    @Override
    public RunConfigBuilder setIdeHttpListeningPort(Integer ideHttpListeningPort) {
      if (ideHttpListeningPort == null) {
        throw new NullPointerException("Null ideHttpListeningPort");
      }
      this.ideHttpListeningPort = ideHttpListeningPort;
      return this;
    }

    /**
     * Autoboxing the primitive marks attachDebugger as set, which is what lets build stop
     * reporting it as missing.
     */
    @Override
    public RunConfigBuilder setAttachDebugger(boolean attachDebugger) {
      this.attachDebugger = attachDebugger;
      return this;
    }

    @Override
    public RunConfigBuilder setExperimental(Boolean experimental) {
      this.experimental = experimental;
      return this;
    }

    @Override
    public RunConfigBuilder setDraft(boolean draft) {
      this.draft = draft;
      return this;
    }

    /**
     * Null is allowed and is passed through to the built object unchanged.
     */
    @Override
    public RunConfigBuilder setForceAbBucket(Integer forceAbBucket) {
      this.forceAbBucket = forceAbBucket;
      return this;
    }

    @Override
    public RunConfigBuilder setJrebelAndroidHomeDir(Path jrebelAndroidHomeDir) {
      if (jrebelAndroidHomeDir == null) {
        throw new NullPointerException("Null jrebelAndroidHomeDir");
      }
      this.jrebelAndroidHomeDir = jrebelAndroidHomeDir;
      return this;
    }

    /**
     * The last of the four flags that build requires even though their setters can only supply
     * true or false.
     */
    @Override
    public RunConfigBuilder setWarmup(boolean warmup) {
      this.warmup = warmup;
      return this;
    }

    @Override
    public RunConfig build() {
      // The 17 required fields (13 references and the four boxed flags) are checked in declaration
      // order, each appending its name with a leading space. For example, a builder on which only
      // setLicenseType and setWarmup were called would report 15 names, beginning " userEmail
      // zeroIds sendTimeline".
      String missing = "";
      if (this.licenseType == null) {
        missing += " licenseType";
      }
      if (this.userEmail == null) {
        missing += " userEmail";
      }
      if (this.zeroIds == null) {
        missing += " zeroIds";
      }
      if (this.sendTimeline == null) {
        missing += " sendTimeline";
      }
      if (this.serviceId == null) {
        missing += " serviceId";
      }
      if (this.projectJdk == null) {
        missing += " projectJdk";
      }
      if (this.moduleGradlePath == null) {
        missing += " moduleGradlePath";
      }
      if (this.logsDir == null) {
        missing += " logsDir";
      }
      if (this.dataDir == null) {
        missing += " dataDir";
      }
      if (this.probableApplicationId == null) {
        missing += " probableApplicationId";
      }
      if (this.applicationBuildVariant == null) {
        missing += " applicationBuildVariant";
      }
      if (this.projectRoot == null) {
        missing += " projectRoot";
      }
      if (this.ideHttpListeningPort == null) {
        missing += " ideHttpListeningPort";
      }
      if (this.attachDebugger == null) {
        missing += " attachDebugger";
      }
      if (this.draft == null) {
        missing += " draft";
      }
      if (this.jrebelAndroidHomeDir == null) {
        missing += " jrebelAndroidHomeDir";
      }
      if (this.warmup == null) {
        missing += " warmup";
      }
      // All missing names are gathered before throwing, so a single IllegalStateException lists
      // every unset required field rather than only the first.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the same 28-field order as the constructor, and optional fields that were
      // never set are passed as null. The builder state is left as it was, so build can be called
      // again.
      return new ProjectArgumentsImpl(
          this.licenseType,
          this.userEmail,
          this.zeroIds,
          this.enableMetrics,
          this.sendTimeline,
          this.serviceId,
          this.projectJdk,
          this.gradleHomePath,
          this.gradleArguments,
          this.bundledM2RepoPath,
          this.moduleGradlePath,
          this.logsDir,
          this.dataDir,
          this.jrebelGradleDirRoot,
          this.projectRandomId,
          this.probableApplicationId,
          this.applicationBuildVariant,
          this.projectRoot,
          this.activityClass,
          this.pmInstallOptions,
          this.activityExtraFlags,
          this.ideHttpListeningPort,
          this.attachDebugger,
          this.experimental,
          this.draft,
          this.forceAbBucket,
          this.jrebelAndroidHomeDir,
          this.warmup);
    }
  }

}
