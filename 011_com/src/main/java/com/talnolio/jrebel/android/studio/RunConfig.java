/*
 * Bundles the settings for a run: license and user identity, metrics flags, JDK and Gradle
 * locations and arguments, project and data paths, the activity to launch with its install options
 * and flags, and debugger and port settings. Each value is an abstract accessor with one matching
 * setter on the nested builder, which builder() returns with draft already false; typeAdapter
 * supplies the Gson2 adapter. Accessors typed Boolean or Integer may hold null, unlike the
 * primitive ones.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;
import java.nio.file.Path;
import java.util.List;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
public abstract class RunConfig {



    public abstract LicenseType licenseType();

    public abstract String userEmail();

    /**
     * ZeroIDs, comma separated.
     */
    @ListDelimiter(',')
    public abstract List<String> zeroIds();

    /**
     * Whether to enable metrics.
     */
    public abstract Boolean enableMetrics();

    /**
     * Whether to send the timeline.
     */
    public abstract boolean sendTimeline();

    public abstract String serviceId();

    /**
     * Path to the project JDK.
     */
    public abstract Path projectJdk();

    /**
     * Path to the gradle home directory.
     */
    public abstract Path gradleHomePath();

    /**
     * Gradle arguments, space separated.
     */
    @ListDelimiter(' ')
    public abstract List<String> gradleArguments();

    /**
     * This and moduleGradlePath are kept as String, not Path, unlike the other location values.
     */
    public abstract String bundledM2RepoPath();

    public abstract String moduleGradlePath();

    /**
     * Path to the logs directory.
     */
    public abstract Path logsDir();

    /**
     * Path to the data directory.
     */
    public abstract Path dataDir();

    public abstract Path jrebelGradleDirRoot();

    public abstract String projectRandomId();

    public abstract String probableApplicationId();

    public abstract String applicationBuildVariant();

    public abstract Path projectRoot();

    /**
     * Class name of the activity to run.
     */
    public abstract String activityClass();

    /**
     * Package manager install options, space separated.
     */
    @ListDelimiter(' ')
    public abstract List<String> pmInstallOptions();

    /**
     * Extra activity flags, space separated.
     */
    @ListDelimiter(' ')
    public abstract List<String> activityExtraFlags();

    /**
     * A boxed Integer, so null is a possible value, unlike a primitive int.
     */
    public abstract Integer ideHttpListeningPort();

    public abstract boolean attachDebugger();

    /**
     * Enable or disable experimental features.
     */
    public abstract Boolean experimental();

    public abstract boolean warmup();

    public abstract boolean draft();

    /**
     * Boxed like ideHttpListeningPort, so it may be null.
     */
    public abstract Integer forceAbBucket();


    public abstract Path jrebelAndroidHomeDir();

    /**
     * draft is preset to false, so only a caller that wants a draft needs setDraft; every other
     * field starts as MainArgumentsBuilder leaves it.
     */
    public static RunConfigBuilder builder() {
        return new MainArgumentsBase.MainArgumentsBuilder().setDraft(false);
    }

    /**
     * Each call returns a new ProjectArgumentsTypeAdapter bound to the given Gson2.
     */
    public static TypeAdapter2<RunConfig> typeAdapter(Gson2 gson) {
        return new ProjectArgumentsImpl.ProjectArgumentsTypeAdapter(gson);
    }

    /**
     * Twenty-eight setters, one per accessor, each returning the builder so calls chain before
     * build().
     */
    public abstract static class RunConfigBuilder {

        public abstract RunConfigBuilder setGradleHomePath(Path gradleHomePath);

        public abstract RunConfigBuilder setEnableMetrics(Boolean enableMetrics);

        public abstract RunConfigBuilder setSendTimeline(boolean sendTimeline);

        public abstract RunConfigBuilder setIdeHttpListeningPort(Integer ideHttpListeningPort);

        public abstract RunConfigBuilder setAttachDebugger(boolean attachDebugger);

        public abstract RunConfigBuilder setForceAbBucket(Integer forceAbBucket);

        public abstract RunConfigBuilder setGradleArguments(List<String> gradleArguments);

        public abstract RunConfigBuilder setActivityExtraFlags(List<String> activityExtraFlags);

        public abstract RunConfigBuilder setServiceId(String serviceId);

        public abstract RunConfigBuilder setProjectJdk(Path projectJdk);

        public abstract RunConfigBuilder setUserEmail(String userEmail);

        public abstract RunConfigBuilder setApplicationBuildVariant(String applicationBuildVariant);

        public abstract RunConfigBuilder setLogsDir(Path logsDir);

        public abstract RunConfigBuilder setDataDir(Path dataDir);

        public abstract RunConfigBuilder setJrebelGradleDirRoot(Path jrebelGradleDirRoot);

        public abstract RunConfigBuilder setActivityClass(String activityClass);

        public abstract RunConfigBuilder setBundledM2RepoPath(String bundledM2RepoPath);

        public abstract RunConfigBuilder setPmInstallOptions(List<String> pmInstallOptions);

        /**
         * The parameter is named projectRootPath, but it sets projectRoot.
         */
        public abstract RunConfigBuilder setProjectRoot(Path projectRootPath);

        public abstract RunConfigBuilder setJrebelAndroidHomeDir(Path jrebelAndroidHomeDir);

        public abstract RunConfigBuilder setModuleGradlePath(String moduleGradlePath);

        public abstract RunConfigBuilder setExperimental(Boolean experimental);

        public abstract RunConfigBuilder setWarmup(boolean warmup);

        public abstract RunConfigBuilder setProjectRandomId(String projectRandomId);

        public abstract RunConfigBuilder setZeroIds(List<String> zeroIds);

        public abstract RunConfigBuilder setLicenseType(LicenseType licenseType);

        /**
         * builder() has already called this with false.
         */
        public abstract RunConfigBuilder setDraft(boolean draft);

        public abstract RunConfigBuilder setProbableApplicationId(String probableApplicationId);
        /**
         * Produces the RunConfig from the values set so far.
         */
        public abstract RunConfig build();
    }
}
