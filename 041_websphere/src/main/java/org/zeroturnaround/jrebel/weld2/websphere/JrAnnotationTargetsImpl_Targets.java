/*
 * Declares a rescan hook that takes a class source, called from ArchiveClassStoreImpl's injected
 * jrRescan.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

/**
 * called by <code>ArchiveClassStore</code>
 */
public interface JrAnnotationTargetsImpl_Targets {
	void jrRescan(Object classSource);

}
