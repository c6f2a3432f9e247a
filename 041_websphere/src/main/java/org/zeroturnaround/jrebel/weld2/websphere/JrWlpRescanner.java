package org.zeroturnaround.jrebel.weld2.websphere;

import java.util.Set;

/***
 *  Rescans an archive and returns the class names found in it.
 */
public interface JrWlpRescanner {
	Set<String> jrRescan();

    Set<String> getJaxrsClasses();

    /**
     * The archive-backed BDAFactory calls this once each time it is constructed.
     */
    void checkChangeablePaths();
}
