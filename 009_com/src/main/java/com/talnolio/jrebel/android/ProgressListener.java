/*
 * Callback that receives progress as an integer percentage.
 */
package com.talnolio.jrebel.android;

public interface ProgressListener {
	void onProgress(int percentage);
}
