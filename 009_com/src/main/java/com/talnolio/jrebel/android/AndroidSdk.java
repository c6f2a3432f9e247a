/*
 * Holds the Android SDK root directory, set once through the constructor.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSdk {

	public static final Logger LOG = LoggerFactory.getLogger(AndroidSdk.class);

	public final Path path;
	
	public AndroidSdk(Path path) {
		this.path = path;
	}
	
}
