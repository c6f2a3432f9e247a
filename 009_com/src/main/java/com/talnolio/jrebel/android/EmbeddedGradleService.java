/*
 * Service variant started from an IDE with embedded Gradle: the IDE must pass the log and app data
 * directories, the service checks JAVA_HOME and prepares a GradleTaskRunner, and it then reads the
 * project layout from a JSON file next to the app data directory.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public final class EmbeddedGradleService extends AbstractService {


    public GradleTaskRunner gradleTaskRunner;

    public EmbeddedGradleService(BuildConfig buildConfig) {
        super(buildConfig);
    }


    @Override
    public final void initialize() {
        if (logsDir == null)
            throw new IllegalStateException("With the use of embedded Gradle IDE must pass JRA logs dir to the service args.");
        if (appDataDir == null)
            throw new IllegalStateException("With the use of embedded Gradle IDE must pass JRA app data dir to the service args.");

        // Properties are loaded before createLogger so that the configured log level is set when
        // logging starts.
        configurePaths(config.projectRoot);
        logger = createLogger(logsDir);
        // Must be set before startService, which resolves the pid file under it.
        runtimeLayout = new ProjectPaths2(appDataDir, logsDir);

        startService();

        String javaHomeEnv = System.getenv("JAVA_HOME");
        // An unset, empty or nonexistent JAVA_HOME stops initialization before any Gradle work.
        if (StringUtils.isEmpty(javaHomeEnv) || !Paths.get(javaHomeEnv).toFile().exists())
            throw new IllegalStateException("JAVA_HOME=" + javaHomeEnv + " is not set or is invalid!");
        gradleTaskRunner = new GradleTaskRunner(Paths.get(javaHomeEnv), config.projectRoot, config.applicationBuildVariant, config.moduleGradlePath);
        gradleTaskRunner.prepare();

        // For example, appDataDir /w/app/data with variant debug gives /w/app/debug-layout.json.
        layoutPath = Paths.get(appDataDir.getParent().toAbsolutePath().toString(), config.applicationBuildVariant + "-layout.json"); // layout for the module
        projectProvider = LayoutProjectContext.create(config.projectRoot, layoutPath);
    }
}
