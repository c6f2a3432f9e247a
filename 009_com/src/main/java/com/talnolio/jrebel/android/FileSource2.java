package com.talnolio.jrebel.android;

import java.io.File;

/**
 * The file that the service keeps its metrics and license usage in.
 */
public final class FileSource2 {
    public final File file;

    public FileSource2(File file) {
        this.file = file;
    }
}
