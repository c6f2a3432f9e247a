/*
 * Marks an annotation class store that ArchiveClassStoreImplCBP gives a no-argument rescan entry
 * point.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

public interface JrArchiveClassStore {
	void jrRescan();
}
