/*
 * Service variant driven by a layout file named in the config. It builds the project context from
 * that file first, because the logs directory, project root and app data directory each fall back
 * to values taken from it when the config leaves them unset. Without an app data directory from
 * either source it exits.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.Exit;

import java.nio.file.Path;

public final class StandaloneService extends AbstractService {

    public StandaloneService(BuildConfig config) {
        super(config);
        this.layoutPath = config.layoutFile;
    }

    @Override
    public final void initialize() {
        projectProvider = LayoutProjectContext.create(config.projectRoot, layoutPath);

        // The output directory chosen by the layout depends on this service's path source.
        if (logsDir == null) logsDir = projectProvider.getOutputDir(descriptor);

        Path projectRoot = projectProvider.getProjectRoot();
        if (projectRoot == null) projectRoot = config.projectRoot;
        configurePaths(projectRoot);
        logger = createLogger(logsDir);


        if (appDataDir == null) appDataDir = projectProvider.getRebelDataDir();
        // Both the config and the layout may leave this unset, in which case startup stops with
        // Exit.
        if (appDataDir == null) throw new Exit("Missing project data directory.");

        runtimeLayout = new ProjectPaths2(appDataDir, logsDir);

        startService();
    }
}
