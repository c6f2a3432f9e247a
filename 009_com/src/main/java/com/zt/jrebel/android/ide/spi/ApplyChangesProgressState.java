/*
 * Progress stages sent as the body of notifyGradleReloadProgress.
 */
package com.zt.jrebel.android.ide.spi;

public enum ApplyChangesProgressState {
	STARTED,
	JRA_RELOADING,
	FINISHED,
	ERROR
}
