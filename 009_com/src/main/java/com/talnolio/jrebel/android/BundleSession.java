package com.talnolio.jrebel.android;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A section of the reload work directory that one bundle is written into.
 */
public class BundleSession {
    public final Path directory;

    BundleSession(Path directory) {
        this.directory = directory;
    }

    public final Bundle createBundle(com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo info) {
        return new Bundle(this, info);
    }

    public final void discard() {
        org.apache.commons.io.FileUtils.deleteQuietly(directory.toFile());
    }

    public static BundleSession open(Path directory) throws IOException {
        Files.createDirectories(directory);
        return new BundleSession(directory);
    }
}
