/*
 * Base for the services that boot the tool. A subclass's initialize must call configurePaths, then
 * createLogger, then set runtimeLayout before startService, because startService resolves the pid
 * file under runtimeLayout. The Timeline created here collects timed tasks, and startService adds
 * a "Service Init" worker that holds the boot and PID-check tasks. getProjectLayout turns a
 * missing build artifact into an Exit, so callers get one failure type for an unbuilt project.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.layout.ProjectArtifactMissingException;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.zt.jrebel.android.service.Exit;
import com.zt.jrebel.android.service.logger.agent.AgentErrorLogger;
import com.zt.jrebel.android.service.logger.logcat.LogcatLineRouter;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService {

    protected final BuildConfig config;
    public final Timeline timeline;
    public Path logsDir;
    public ProjectContext projectProvider;
    public ProjectPathSource descriptor;
    public Path layoutPath;
    public Path appDataDir;
    public Path propertiesPath;
    public ProjectPaths2 runtimeLayout;
    public Logger logger;
    public Worker worker;


    public AbstractService(BuildConfig config) {
        this.config = config;
        logsDir = config.logsDir;
        appDataDir = config.appDataDir;
        // layout and propsFile are not set

        descriptor = ClassNameMapper.pathSourceFor(getClass());
        timeline = new Timeline();
    }

    public abstract void initialize();

    /**
     * Prepares the log directory (optionally clearing old logs) and creates the service logger.
     */
    @SneakyThrows
    protected final Logger createLogger(Path path) {
        // Only top-level *.log files are deleted, and only when the option is on and the directory
        // already exists; other files and subdirectories stay.
        if (config.clearLogsOnStart && Files.isDirectory(path)) {

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*.log")) {
                for (Path file: stream) {
                    Files.delete(file);
                }
            }
        }
        // Runs after the clearing step, so a missing directory is created here; nothing changes
        // when the directory already exists.
        Files.createDirectories(path); // to ensure we have somewhere
        // The log path and level go into system properties before the logger is obtained below.
        System.setProperty("logs", path.toString());
        System.setProperty("logLevel", config.logLevel.toString());
        Logger log = LoggerFactory.getLogger(getClass());
        log.debug("Starting service.\n\n");
        // The same start marker is written to the agent error log and, when logcat transfer is
        // enabled, to the logcat router.
        AgentErrorLogger.logError("Starting service.\n\n");
        if (config.transferLogcat)
            LogcatLineRouter.routeLogLine("Starting service.\n\n");
        return log;
    }

    protected final void configurePaths(Path projectRoot) {
        // With a null root no properties file is read, but the default log level is still applied
        // afterwards.
        propertiesPath = projectRoot != null ? projectRoot.resolve("jrebel.properties") : null;
        if (propertiesPath != null) {
            SettingsLoader.loadPropertiesFile(propertiesPath, config);
        }
        SettingsLoader.applyDefaultLogLevel(config);
    }

    public final void startService() {
        worker = timeline.addWorker("Service Init");

        Task bootTask = worker.addTask("Boot", ClassNameMapper.bootStartTime);
        bootTask.finish();

        Task pidTask = worker.addTask("PID Check");
        // runtimeLayout must already be set by the subclass, or this dereference throws a
        // NullPointerException.
        PidChecker.checkPid(runtimeLayout.secondary.resolve("jr-android-service.pid"));
        pidTask.finish();
    }

    public final ProjectLayout getProjectLayout() {
        try {
            ProjectLayout layout = projectProvider.getLayout();
            return layout;
        } catch (ProjectArtifactMissingException ex) {
            // The Exit message carries the artifact error text so the user sees which output is
            // missing.
            throw new Exit("Project is not built: " + ex.getMessage());
        }
    }
}
