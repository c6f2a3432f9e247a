/*
 * Names the fixed files and subfolders of a service working directory, each resolved against the
 * directory held by ClassesDirectory. The getters only build paths; nothing is created or checked
 * on disk.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

public final class ServiceWorkDir extends ClassesDirectory {

    public ServiceWorkDir(Path directory) {
        super(directory);
    }

    public final Path getOutputZip() {
        return directory.resolve("output.zip");
    }

    public final ArchivePaths getClassesDir() {
        // Classes go in the classes subfolder and are marked reloadable.
        return new ArchivePaths(directory.resolve("classes"), ReloadMode.RELOADABLE);
    }

    public final Path getTempDir() {
        return directory.resolve("tmp");
    }

    public final Path getResClasspathZip() {
        return directory.resolve("res-classpath.zip");
    }

    public final Path getResAndroidZip() {
        return directory.resolve("res-android.zip");
    }

}
