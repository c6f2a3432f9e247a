package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;

/**
 * A sync of the IDE's changes into a remoting application: the files are staged until commit.
 */
public interface Transaction {

    String getId();

    /**
     * Stages a file.
     * @param resType "classpath" or "web"
     * @param content the file's new content, null to delete it
     */
    void stage(String path, String resType, byte[] content);

    /** Writes the staged files into the application's directories. */
    void commit() throws IOException;

    /** Drops the staged files. */
    void rollback();

}
