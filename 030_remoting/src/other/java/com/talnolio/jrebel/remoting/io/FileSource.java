package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSource extends Source {

    private File file;
    private String path;

    /**
     * @param projectDir  i.e. project local folder
     * @param file  file to open
     */
    public FileSource(File projectDir, File file) {
        // With projectDir /ws and file /ws/app/rebel.xml this gives "app/rebel.xml"; a file
        // outside projectDir keeps its full URI.
        path = projectDir.toURI().relativize(file.toURI()).toString();
        this.file = file;
    }

    /**
     *
     * @param path the path to this file (which can be different from the real file)
     * @param file the real file
     */
    public FileSource(String path, File file) {
        this.path = path;
        this.file = file;
    }

    /**
     * Null when the file is missing or a directory; callers must check and close the stream.
     */
    public InputStream getInputStream() throws IOException {
        if (file.isFile()) {
            return new FileInputStream(file);
        } else {
            return null;
        }
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        return String.format("FileSource{ path=%s, hash=%s }", path, getHash());
    }

}
