package com.talnolio.jrebel.android;

import java.io.File;
import java.util.Arrays;

/**
 * The folders of an Android SDK.
 */
public final class SdkPaths {
    private final File sdkDir;

    public SdkPaths(File sdkDir) {
        this.sdkDir = sdkDir;
    }

    public File sdkDir() {
        return sdkDir;
    }

    public File platformToolsDir() {
        return new File(sdkDir, "platform-tools");
    }

    /** The newest build-tools folder. */
    public File buildToolsDir() {
        File[] versions = new File(sdkDir, "build-tools").listFiles(File::isDirectory);
        if (versions == null || versions.length == 0) {
            return new File(sdkDir, "build-tools");
        }
        Arrays.sort(versions);
        return versions[versions.length - 1];
    }
}
