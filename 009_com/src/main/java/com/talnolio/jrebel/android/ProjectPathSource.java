/*
 * Supplies the project root, SDK directories and agent archive location. The default methods place
 * the license and metrics files under .jrebel-android in the directory given by the user.home
 * system property.
 */
package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;

public interface ProjectPathSource {

	Path getProjectRoot();

	Path getSdkDir();
	
	Path getAgentArchive() throws FileNotFoundException;

	Path getPlatformToolsDir();

	Path getBuildToolsDir();


	/** The license in the home folder of JRebel for Android, ~/.jrebel-android. */
	default Path defaultLicenseFile() {
		return Paths.get(System.getProperty("user.home"), ".jrebel-android", "jrebel-android.lic");
	}

	default Path metricsFile() {
		return Paths.get(System.getProperty("user.home"), ".jrebel-android", "jrebel-android.metrics");
	}
}
