package org.zeroturnaround.javarebel.remoting;

import java.io.File;
import java.util.Set;

/**
 * The agent's registry of the applications that the IDE can sync to (see RemotingManagerFactory).
 */
public interface RemotingManager {

    /** The application whose rebel-remote.xml has the given id, or null. */
    RemotingApp find(String projectId);

    /** The application whose id has the given SHA-1 hash, or null. */
    RemotingApp findByHash(String projectHash);

    File getCacheRootDirectory();

    void registerDeveloperGuid(String developerGuid);

    Set<String> getDeveloperGuids();

}
