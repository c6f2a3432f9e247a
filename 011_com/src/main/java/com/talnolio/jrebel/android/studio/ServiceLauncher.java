/*
 * Assembles the JavaParameters that start the JRebel for Android service JVM. It picks the service
 * jar, a JDK, VM flags, per-module log, data and Gradle directories and the IDE HTTP port, then
 * writes a RunConfig and a DeviceInfo out as system properties. Subclasses take part twice:
 * configureBuilder runs after every base setting so its values win, and createRuntimeInfo supplies
 * device data afterwards. createCommandLine wraps createJavaParameters and turns the result into a
 * runnable command using the chosen JDK's java executable. Directories on disk are created as a
 * side effect of each call.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.JdkUtil;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.pom.java.LanguageLevel;
import com.talnolio.jrebel.android.files.FilesComponent;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.args.StudioArguments;
import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.metrics.crash.CrashReporter;
import com.zt.jrebel.android.studio.compat.BuildConfigurationCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JVM launch parameters for the JRebel for Android service.
 */
public abstract class ServiceLauncher {

  private static final Logger logger = LoggerFactory.getLogger(ServiceLauncher.class);

  private final Project project;
  private final StudioArguments arguments;
  private final ServiceLicense license;
  private final String moduleName;
  private final String baseDevBootrum;
  private final String buildConfigName;
  private final String applicationActivityClass;
  private final String userEmail;

  public ServiceLauncher(final Project project,
                         final StudioArguments arguments,
                         final ServiceLicense license, final String moduleName,
                         final String baseDevBootrum,
                         final String buildConfigName,
                         final String applicationActivityClass,
                         final String userEmail) {
    this.project = project;
    this.arguments = arguments;
    this.license = license;
    this.moduleName = moduleName;
    this.baseDevBootrum = baseDevBootrum;
    this.buildConfigName = buildConfigName;
    this.applicationActivityClass = applicationActivityClass;
    this.userEmail = userEmail;
  }

  /**
   * Lets extending classes add their own settings to the {@link RunConfig} builder.
   *
   * @param builder {@link RunConfig} builder
   */
  protected abstract void configureBuilder(final RunConfig.RunConfigBuilder builder);

  /**
   * Supplies device details that are written as extra system properties after the RunConfig ones;
   * returning null adds none, and a thrown ExecutionException aborts the whole launch.
   */
  protected abstract DeviceInfo createRuntimeInfo() throws ExecutionException;

  /**
   * Creates Java Parameters for launching the service.
   *
   * @see ServiceLauncher#createCommandLine()
   */
  public JavaParameters createJavaParameters() throws ExecutionException {
    final JavaParameters parameters = new JavaParameters();
    final FilesComponent filesComponent = JRebelApplicationComponent.getFilesComponent();
    // A launch that is not using the distribution only produces a warning to the crash reporter,
    // when one exists; it still goes on with whatever jar is found below.
    if (!filesComponent.isUsingDistribution()) {
      final CrashReporter crashReporter = JRebelApplicationComponent.getMetricsComponent().getCrashReporterOrNull();
      if (crashReporter != null) {
        crashReporter.report(CrashReporter.Severity.warning, new IllegalStateException("Not using distribution files when launching service"));
      }
    }
    // A local JRebel directory takes precedence over the distribution jar
    final Distribution distribution = filesComponent.getDistribution();
    File jarFile = distribution.getJarFile();
    if (arguments.jrebelDir() != null && arguments.jrebelDir().exists()) {
      jarFile = ServiceFiles.fromArguments(arguments).getJarFile();
    }

    // Whichever jar was chosen must exist on disk; otherwise the launch stops here, before the JDK
    // is resolved or any directory is created.
    if (jarFile != null && jarFile.exists()) {
      parameters.getClassPath().add(jarFile);
    } else {
      throw new ExecutionException("JRebel for Android JAR not found.\nCheck JRebel for Android configuration");
    }

    final ParametersList vmParametersList = parameters.getVMParametersList();

    // Resolved early because its home path is needed later for the RunConfig, the JDK setting and
    // JAVA_HOME; findJdk throws when no usable JDK exists.
    final Sdk projectSdk = findJdk(project);

    vmParametersList.add("-noverify");
    vmParametersList.addParametersString("--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.math=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED");
    // The heap size is appended verbatim after -Xmx, so a value of 2g yields -Xmx2g.
    vmParametersList.add("-Xmx" + arguments.serviceJavaMaxHeapSize());
    logger.debug("Service heap size: {}", arguments.serviceJavaMaxHeapSize());

    String bundledGradleHome = ModuleResolver.getStudioCompat().getBundledGradleHomePath(project);
    final List ideGradleOptions = buildGradleOptions(GradleSettings.getInstance(project), CompilerWorkspaceConfiguration.getInstance(project),
                                                     project);

    File bundledM2Repo = ModuleResolver.getStudioCompat().findAndroidStudioLocalMavenRepoPath();
    // Logs and data live in per-module subdirectories of the distribution's directories and are
    // created on demand, so each module name gets its own files.
    File logsDir = new File(distribution.getLogsDir(), moduleName);
    if (!logsDir.exists()) {
      logsDir.mkdirs();
    }
    File rebootGradleDir = new File(distribution.getDataDir(), moduleName);
    if (!rebootGradleDir.exists()) {
      rebootGradleDir.mkdirs();
    }
    Path cacheHandler = null;

    // A per-module Gradle directory is used only when shouldUseGradleDir approves it from the
    // arguments and license; otherwise the cache root stays null and reaches the builder as null.
    if (AndroidStudioUtils.shouldUseGradleDir(arguments, license.getName(), license.getFeatures())) {
      // Per-module gradle directory
      try {
        final Path projectGradleHome = resolveGradleHome(distribution, Paths.get(project.getBasePath()));
        // The Gradle cache becomes gradleHome/<index>/<userEmail>, where the index is the one the
        // store at that home gives this module name; for example, index 2 gives
        // gradleHome/2/<userEmail>. Any failure here, including directory creation, becomes an
        // ExecutionException.
        cacheHandler = projectGradleHome.resolve(String.valueOf(AppIdToIndexStores.open(projectGradleHome).getOrAssignIndex(moduleName, projectGradleHome)))
          .resolve(userEmail);
        Files.createDirectories(cacheHandler);

      } catch (Exception e) {
        throw new ExecutionException("Failed fetching JRebel for Android gradle directory", e);
      }
    }

    if (arguments.logServiceGc()) {
      vmParametersList.add("-XX:+PrintGCDetails");
      vmParametersList.add("-XX:+PrintGCDateStamps");
      vmParametersList.add("-XX:+PrintGCTimeStamps");
      vmParametersList.add("-Xloggc:" + new File(logsDir, "jr-android-gc.log").getAbsolutePath());
    }

    if (arguments.debuggerPort() != null) {
      // Wait for debugger to attach
      vmParametersList.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + arguments.debuggerPort());
    }

    final NanoHTTPD httpDaemon = project.getComponent(HttpServerComponent.class).getServer();
    Integer serverPort = null;
    // The port is passed only when the IDE server exists, is running and reports a real port;
    // otherwise setIdeHttpListeningPort receives null.
    if (httpDaemon != null && httpDaemon.isAlive() && httpDaemon.getListeningPort() != -1) {
      serverPort = httpDaemon.getListeningPort();
    }

    final RunConfig.RunConfigBuilder configBuilder = RunConfig.builder();
    // The license name goes in as the project random id, and the license features go in as the
    // zero ids.
    configBuilder.setLicenseType(license.getEdition());
    configBuilder.setProjectRandomId(license.getName());
    configBuilder.setZeroIds(license.getFeatures());

    configBuilder.setSendTimeline(arguments.metrics());
    // Turning metrics off also forces experimental mode off; with metrics on, the experimental
    // setting is left as the builder has it.
    if (!arguments.metrics()) {
      configBuilder.setExperimental(false);
    }

    configBuilder.setWarmup(false);

    configBuilder
      .setActivityClass(applicationActivityClass)
      .setProbableApplicationId(moduleName)
      .setUserEmail(userEmail)
      .setApplicationBuildVariant(buildConfigName)
      .setModuleGradlePath(baseDevBootrum)
      .setProjectJdk(toPathOrNull(projectSdk.getHomePath()))
      .setGradleHomePath(toPathOrNull(bundledGradleHome))
      .setGradleArguments(ideGradleOptions)
      .setBundledM2RepoPath(fileToStringOrNull(bundledM2Repo))
      .setLogsDir(Paths.get(logsDir.getAbsolutePath()))
      .setDataDir(Paths.get(rebootGradleDir.getAbsolutePath()))
      .setJrebelGradleDirRoot(Optional.ofNullable(cacheHandler).map(Path::toAbsolutePath).orElse(null))
      .setProjectRoot(Paths.get(project.getBasePath()))
      .setIdeHttpListeningPort(serverPort)
      .setJrebelAndroidHomeDir(Paths.get(distribution.getLayout().getHomeDir().getAbsolutePath()))
    ;

    // setGradleArguments is called a second time with the IDE options followed by any user
    // arguments; for example, [--offline] plus [--info] gives [--offline, --info].
    final List<String> gradleOptions = new ArrayList<>(ideGradleOptions);
    if (arguments.gradleArguments() != null) {
      gradleOptions.addAll(arguments.gradleArguments());
    }
    configBuilder.setGradleArguments(gradleOptions);
    configBuilder.setPmInstallOptions(arguments.pmInstallOptions());
    configBuilder.setForceAbBucket(arguments.forceAbBucket());

    // Runs last among the builder changes, so a subclass can override anything set above, such as
    // the pm install options.
    configureBuilder(configBuilder);

    final Gson2 gson = GsonProvider.gson;
    vmParametersList.addProperty("useEmbeddedGradle", "true"); // the service runs the module's jrebelPrepare task
    vmParametersList.addProperty("ideNotifyCrashes", "true"); // the service tells the IDE of its crashes and licence stops
    // Each RunConfig property is handed to addProperty, which adds it to the VM parameters as a
    // -Dname=value system property, next to the two fixed ones above.
    gson.writeProperties(configBuilder.build(), vmParametersList::addProperty);

    // Called only after the RunConfig is built, so device lookups happen late; a failure here
    // aborts the call with no parameters returned.
    final DeviceInfo runtimeInfo = createRuntimeInfo();

    if (runtimeInfo != null) {
      gson.writeProperties(runtimeInfo, vmParametersList::addProperty);
    }

    parameters.setWorkingDirectory(project.getBasePath());
    parameters.setMainClass("com.zt.jrebel.android.service.boot.ServiceBoot");

    parameters.setJdk(projectSdk);

    final Map<String, String> envs = new HashMap<>();
    envs.put("JAVA_HOME", projectSdk.getHomePath());
    // JAVA_HOME points at the same JDK that runs the service; the true flag passes the parent
    // environment on as well.
    parameters.setupEnvs(envs, true);

    return parameters;
  }

  /**
   * Returns the distribution's Gradle dir, except on Windows when the project sits on another
   * drive. For example, a project on D:\ with the distribution on C:\ gives
   * D:\.jrebel-android\gradle, keeping the Gradle home on the project's own drive.
   */
  private static Path resolveGradleHome(final Distribution dist, final Path basePath) {
    final Path distributionGradleHome = dist.getGradleDir().toPath();
    if (!SystemUtils.IS_OS_WINDOWS) {
      return distributionGradleHome;
    }

    // Is Android project on the same drive as plugin?
    final Path projectRoot = basePath.getRoot();
    if (projectRoot.equals(distributionGradleHome.getRoot())) {
      return distributionGradleHome;
    }

    // Otherwise, use a gradle home on the project's drive
    return projectRoot.resolve(".jrebel-android").resolve("gradle");
  }

  /**
   * Creates the command line for launching the service.
   */
  public GeneralCommandLine createCommandLine() throws ExecutionException {
    // Every call rebuilds the parameters, which creates directories and re-resolves the JDK, then
    // uses the java executable of the JDK that createJavaParameters set.
    final JavaParameters javaParameters = createJavaParameters();

    final Sdk jdk = javaParameters.getJdk();
    if (jdk == null) {
      throw new IllegalArgumentException("SDK should be defined");
    }

    return JdkUtil.setupJVMCommandLine(((JavaSdkType) jdk.getSdkType()).getVMExecutablePath(jdk), javaParameters, false);
  }

  private static Path toPathOrNull(final String pathAsString) {
    // Blank strings count as absent, so "  " gives null; an unset Gradle home or JDK path reaches
    // the builder as null rather than as an empty path.
    return (pathAsString == null || StringUtils.isBlank(pathAsString)) ? null : Paths.get(pathAsString);
  }

  private static String fileToStringOrNull(final File file) {
    return (file == null || StringUtils.isBlank(file.getPath())) ? null : file.toString();
  }

  /**
   * Finds JDK that should be used by Service to execute Java code.
   */
  private static Sdk findJdk(final Project project) throws ExecutionException {
    // Falls back to a JDK 8 chosen or created by the build compat only when the project SDK is
    // missing, is too old or has no home path. If that fallback returns null, the original project
    // SDK is kept and checked below.
    Sdk projectSdk = ProjectRootManager.getInstance(project).getProjectSdk();

    if (projectSdk == null || isOldJdk(projectSdk) || projectSdk.getHomePath() == null) {
      Sdk createdJdk = ModuleResolver.getBuildCompat().chooseOrCreateJdk(LanguageLevel.JDK_1_8);
      if (createdJdk != null) {
        projectSdk = createdJdk;
      }
    }

    if (projectSdk == null) {
      throw new ExecutionException("JRebel for Android could not find a JDK.\nPlease configure the JDK location under Project Structure.");
    } else if (isOldJdk(projectSdk)) {
      throw new ExecutionException("JDK 8 or later is required to start JRebel for Android.\nPlease upgrade to Android Studio 2.2 or later.");
    }

    return projectSdk;
  }

  /**
   * Checks if JDK version is low and incompatible with JRebel.
   */
  private static boolean isOldJdk(Sdk sdk) {
    final String versionName = sdk.getName();
    // The test looks at the SDK's name and matches only the exact names 1.6 and 1.7.
    return versionName.equals("1.6") || versionName.equals("1.7");
  }

  /**
   * Builds the Gradle command line options from the IDE settings.
   */
  private static List<String> buildGradleOptions(final GradleSettings gradleSettings,
                                                 final CompilerWorkspaceConfiguration compilerConfiguration,
                                                 final Project project) {
    final List<String> commandLineOptions = new ArrayList<>();
    final BuildConfigurationCompat buildCompat = ModuleResolver.getBuildCompat();

    // Options are collected in a fixed order: --parallel, --configure-on-demand, --offline, then
    // the compat layer's extra options.
    if (compilerConfiguration.PARALLEL_COMPILATION) {
      commandLineOptions.add("--parallel");
    }
    if (buildCompat.useConfigurationOnDemand(project)) {
      commandLineOptions.add("--configure-on-demand");
    }
    if (gradleSettings.isOfflineWork()) {
      commandLineOptions.add("--offline");
    }
    commandLineOptions.addAll(buildCompat.getExtraCommandLineOptions(project));

    // Should not allow these options.
    final String[] prohibitedOptions = new String[]{"--continue"};
    // Removal runs after the extra options are added, so a --continue that comes from the compat
    // layer is dropped too.
    for (String prohibited : prohibitedOptions) {
      boolean b = commandLineOptions.remove(prohibited);
      if (b) {
        logger.debug("User had supplied '" + prohibited + "', removing");
      }
    }

    return commandLineOptions;
  }
}
