/*
 * Builds the Java command line that starts the background service JVM for an Android module. The
 * constructor rejects modules without Android and Gradle facets. It also fixes the values for one
 * launch: debug mode, build variant, a time-based service id and the hashed project id.
 * createJavaParameters then resolves the service configuration, the service jar, a JDK and the
 * license data. It turns them, together with Gradle, path and IDE settings, into JVM flags and -D
 * system properties. setDevice and setActivity take effect only if they are called before the Java
 * parameters are built.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.pom.java.LanguageLevel;
import com.talnolio.jrebel.android.files.FilesComponent;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.metrics.crash.CrashReporter;
import com.zt.jrebel.android.studio.compat.BuildConfigurationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.android.facet.AndroidFacet;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.slf4j.Logger;

public class JRebelServiceCommandLineState extends JavaCommandLineState {

    public static final Logger logger = LogFactory.getLogger(JRebelServiceCommandLineState.class);

    private Module module;

    /**
     * Can be null when no variant is selected; in that case the service receives the text "null"
     * in -DapplicationBuildVariant.
     */
    private String buildVariant;

    /**
     * True only when the launching executor's id equals the debug executor id string; it adds
     * -DattachDebugger=true.
     */
    private boolean debugMode;

    /**
     * Epoch milliseconds at construction, as text. The same value goes to the service as
     * -DserviceId and is returned by getServiceId.
     */
    private final String serviceId;
    private final String projectRandomId;
    /**
     * Optional launch targets; when null or empty, the matching -D property is left out.
     */
    private String device;
    private String activity;

    protected JRebelServiceCommandLineState(
        final ExecutionEnvironment environment,
        final Module module
    ) throws ExecutionException {
        super(environment);
        this.module = module;

        this.debugMode = "Debug with JRebel for Android".equals(environment.getExecutor().getId());

        AndroidFacet facet = AndroidFacet.getInstance(module);
        // The facet checks come first, because the variant lookup and the unique id below both
        // depend on the module's Android setup.
        if (facet == null) throw new ExecutionException("No Android facet found");

        if (!PluginServices.getGradleModuleCompat().hasGradleFacet(module)) {
            throw new ExecutionException("No Gradle facet found");
        }

        this.buildVariant = VariantUtils.getSelectedVariantName(facet);
        this.serviceId = String.valueOf(new Date().getTime());
        // Computed once here, so every parameter build for this state sends the same project id.
        projectRandomId = AppIdentifiers.getUniqueId(module);
    }

    @Override
    protected JavaParameters createJavaParameters() throws ExecutionException {
        JavaParameters result = new JavaParameters();
        Project project = this.getEnvironment().getProject();

        // Resolved first because the local distribution, heap size, GC logging flag and debug port
        // used below all come from this configuration.
        ServiceConfig cfg = resolveServiceConfig(project);

        FilesComponent files = JRebelApplicationComponent.getFilesComponent();
        // Not using the distribution files does not stop the launch; it only files a warning with
        // the crash reporter when one is available.
        if (!files.isUsingDistributionFiles()) {
            CrashReporter crashReporter = JRebelApplicationComponent.getMetricsComponent().getCrashReporterOrNull();
            if (crashReporter != null) {
                crashReporter.report(
                    CrashReporter.Severity.warning,
                    new IllegalStateException("Not using distribution files when launching service")
                );
            }
        }

        FileDirectories fileDirectories = files.getDirectories();
        File jrDist = fileDirectories.getServiceJar();

        // A local service distribution overrides the bundled one
        if ((cfg.localDistribution != null) && (cfg.localDistribution.exists())) {
            jrDist = ServiceJarLocator.fromLocalDistribution(cfg).getServiceJar();
        }

        // Whichever jar was chosen, bundled or local, must exist on disk; otherwise the launch
        // fails here before any JVM flags are built.
        if ((jrDist != null) && jrDist.exists()) {
            result.getClassPath().add(jrDist);
        } else {
            throw new ExecutionException("JRebel for Android JAR not found.\nCheck JRebel for Android configuration");
        }

        ParametersList vmArguments = result.getVMParametersList();
        // The JDK is chosen before the license checks, so a missing or too old JDK fails the
        // launch first.
        Sdk sdk = chooseSdk(project);
        vmArguments.add("-noverify");
        // For example, a heapSize of "3g" becomes -Xmx3g.
        vmArguments.add("-Xmx" + cfg.heapSize);
        logger.b("Service heap size: {}", cfg.heapSize);

        LicenseWrapper license = LicenseManager2.getLicense();
        // With a license, its type is sent only if the license is valid, otherwise FREE, and its
        // email is passed either way. Without a license, a configured license server is required,
        // and its user email is sent with the FREE type.
        if (license.hasLicense()) {
            String type;
            type = license.getLicenseType().toString();
            type = license.isValid() ? type : LicenseType.FREE.toString();
            vmArguments.add("-DlicenseType=" + type);
            String licenseEmail = license.getEmail();
            vmArguments.add("-DuserEmail=" + licenseEmail);
        } else {
            LicenseServerInfo serverConfig =
                LicenseComponent.getActivationConfigurationStorage().load();

            if (!serverConfig.isConfigured()) {
                throw new ExecutionException("License Server not configured but trying to run with temporary free!");
            }

            vmArguments.add("-DlicenseType=" + LicenseType.FREE.toString());
            vmArguments.add("-DuserEmail=" + serverConfig.getUserEmail());
        }

        vmArguments.add("-DserviceId=" + this.serviceId);
        vmArguments.add("-DprojectJdk=" + sdk.getHomePath());

        String gradleHomePath = PluginServices.getStudioPathsCompat().getBundledGradleHomePath(project);
        if (StringUtils.isNotBlank(gradleHomePath)) {
            vmArguments.add("-DgradleHomePath=" + gradleHomePath);
        }

        GradleSettings gradleSettings = GradleSettings.getInstance(project);
        CompilerWorkspaceConfiguration compilerConfig = CompilerWorkspaceConfiguration.getInstance(project);

        // All Gradle options travel in this one property, for example "--parallel --offline" when
        // parallel compilation and offline mode are both on.
        vmArguments.add("-DgradleArguments=" + buildGradleArguments(gradleSettings, compilerConfig, project));

        File bundledM2RepoPath = PluginServices.getStudioPathsCompat().findAndroidStudioLocalMavenRepoPath();
        if (bundledM2RepoPath != null && StringUtils.isNotBlank(bundledM2RepoPath.getPath())) {
            vmArguments.add("-DbundledM2RepoPath=" + bundledM2RepoPath.getPath());
        }

        String gradlePath = PluginServices.getGradleModuleCompat().getGradlePath(module);
        vmArguments.add("-DmoduleGradlePath=" + gradlePath);

        // getAppId can contain the variant as a subdirectory, so logs and data are kept apart per
        // app and per variant; mkdirs creates every missing level.
        String applicationId = AppIdentifiers.getAppId(module);

        File logsDir = new File(fileDirectories.getLogsDir(), applicationId);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }

        vmArguments.add("-DlogsDir=" + logsDir.getAbsolutePath());

        File dataDir = new File(fileDirectories.getDataDir(), applicationId);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        vmArguments.add("-DdataDir=" + dataDir.getAbsolutePath());

        vmArguments.add("-DprojectRandomId=" + projectRandomId);

        vmArguments.add("-DapplicationBuildVariant=" + this.buildVariant);

        vmArguments.add("-DprojectRoot=" + project.getBasePath());

        // A null gcLogging setting counts as enabled. JDK 9 and later use unified logging and
        // reject the date and time stamp flags, so those two are added only for older JDKs. The GC
        // log goes into the per-app logs directory.
        if (cfg.gcLogging == null || cfg.gcLogging) {
            vmArguments.add("-XX:+PrintGCDetails");
            if (!JavaSdk.getInstance().isOfVersionOrHigher(sdk, JavaSdkVersion.JDK_1_9)) {
                vmArguments.add("-XX:+PrintGCDateStamps");
                vmArguments.add("-XX:+PrintGCTimeStamps");
            }
            vmArguments.add("-Xloggc:" + new File(logsDir, "jr-android-gc.log").getAbsolutePath());
        }

        if (cfg.debugPort != null) {
            // suspend=y makes the service JVM wait until a debugger attaches on that port before
            // it runs main.
            vmArguments.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + cfg.debugPort);
        }

        if (this.device != null && this.device.length() > 0) {
            vmArguments.add("-Ddevice=" + device);
        }

        if (this.activity != null && this.activity.length() > 0) {
            vmArguments.add("-Dactivity=" + activity);
        }

        HttpServerComponent httpServerComponent = project.getComponent(HttpServerComponent.class);
        NanoHTTPD httpServer = httpServerComponent.getServerOrNull();
        // The property is added only when a server exists, f() returns true and d() is not -1; in
        // every other case the service gets no such property.
        if ((httpServer != null) && (httpServer.f()) && (httpServer.d() != -1)) {
            vmArguments.add("-DideAndServiceCommunicationPort=" + httpServer.d());
        }

        if (this.debugMode) {
            vmArguments.add("-DattachDebugger=true");
        }

        Boolean experimentalFlags = ExperimentalFlags.getSetting();

        // A null setting sends no property at all; otherwise the service receives "true" or
        // "false".
        if (experimentalFlags != null) {
            vmArguments.add("-Dexperimental=" + experimentalFlags);
        }

        File jrebelAndroidHomeDir = fileDirectories.getRoot().getHomeDir();
        vmArguments.add("-DjrebelAndroidHomeDir=" + jrebelAndroidHomeDir.getAbsolutePath());

        result.setWorkingDirectory(project.getBasePath());
        result.setMainClass("com.zt.jrebel.android.service.boot.ServiceBoot");
        result.setJdk(sdk);

        Map<String, String> env = new HashMap<>();
        env.put("JAVA_HOME", sdk.getHomePath());
        // Passing true keeps the IDE's inherited environment variables and overrides JAVA_HOME
        // with the chosen JDK's home.
        result.setupEnvs(env, true);
        return result;
    }

    /**
     * Joins the enabled options with single spaces. The built-in flags come first, in a fixed
     * order, and are followed by the user's extra options; "--continue" is then removed from the
     * combined list before joining.
     */
    private String buildGradleArguments(GradleSettings gradleSettings, CompilerWorkspaceConfiguration compilerConfig, Project project) {
        List<String> options = new ArrayList<>();
        BuildConfigurationCompat compat = PluginServices.getBuildConfigurationCompat();

        if (compilerConfig.PARALLEL_COMPILATION) {
            options.add("--parallel");
        }

        if (compat.useConfigurationOnDemand(project)) {
            options.add("--configure-on-demand");
        }

        if (gradleSettings.isOfflineWork()) {
            options.add("--offline");
        }

        options.addAll(compat.getExtraCommandLineOptions(project));

        // Remove --continue if the user supplied it
        String[] arguments = {"--continue"};

        for (String argument : arguments) {
            if (options.remove(argument)) {
                logger.d("User had supplied '" + argument + "', removing");
            }
        }

        return StringUtils.join(options, ' ');
    }

    /**
     * Starts from the project SDK. If that SDK is missing, reported as old by isOldJdk, or has no
     * home path, it asks for a JDK 8, and a null answer keeps the original SDK. It throws if no
     * SDK is found, or if the final SDK is still one isOldJdk rejects.
     */
    private Sdk chooseSdk(Project project) throws ExecutionException {
        // Check project SDK
        ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
        Sdk sdk = projectRootManager.getProjectSdk();

        // Resolve JDK if undefined or older than 8
        if (sdk == null || isOldJdk(sdk) || (sdk.getHomePath() == null)) {
            BuildConfigurationCompat compat = PluginServices.getBuildConfigurationCompat();
            Sdk jdk8 = compat.chooseOrCreateJdk(LanguageLevel.JDK_1_8);
            if (jdk8 != null) {
                sdk = jdk8;
            }
        }

        if(sdk == null) {
            throw new ExecutionException("JRebel for Android could not find a JDK.\n" +
                "Please configure the JDK location under Project Structure.");
        }
        // Still bad?
        if (isOldJdk(sdk)) {
            throw new ExecutionException("JDK 8 or later is required to start JRebel for Android." +
                    "\nPlease upgrade to Android Studio 2.2 or later.");
        }
        return sdk;
    }

    /**
     * Judges age only by the SDK's name matching "1.6" or "1.7" exactly; any other name, such as
     * "1.8" or a custom label, counts as new enough.
     */
    private static boolean isOldJdk(Sdk sdk) {
        String versionString = sdk.getName();
        return versionString.equals("1.6") || versionString.equals("1.7");
    }

    /**
     * Reads the project's service configuration and lets a present license adjust it. It fills in
     * the heap size only when the configuration left it null: 3g for a 64-bit service JVM, 1g
     * otherwise. An explicit heap size is never overwritten.
     */
    private ServiceConfig resolveServiceConfig(Project project) {
        ServiceConfig cfg = ServiceConfigReader.read(project);

        LicenseWrapper license = LicenseManager2.getLicense();
        if (license.hasLicense()) {
            LicenseConfigurer configurer = new LicenseConfigurer(license.getEmail());
            configurer.apply(cfg);
        }

        ProjectConfigurationComponent projectConfig =
            (ProjectConfigurationComponent) project.getComponent((ProjectConfigurationComponent.class));

        if (cfg.heapSize == null) {
            if (projectConfig.isServiceJvm64bit()) {
                cfg.heapSize = "3g";
            } else {
                cfg.heapSize = "1g";
            }
        }

        return cfg;
    }

    public boolean shouldAddJavaProgramRunnerActions() {
        return false;
    }

    /**
     * Read only inside createJavaParameters, so it has to be set before the platform builds the
     * parameters.
     */
    public void setDevice(String device) {
        this.device = device;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public Module getModule() {
        return module;
    }

    /**
     * Matches the -DserviceId value given to the launched service.
     */
    public String getServiceId() {
        return serviceId;
    }
}
