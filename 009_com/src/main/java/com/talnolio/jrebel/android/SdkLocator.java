/*
 * Detects the Android SDK directory once, when the class is initialised, and getSdk hands out that
 * cached AndroidSdk. findSdkPath tries the androidHome system property, then ANDROID_HOME, then
 * lastSdkPath from ~/.android/ddms.cfg, then a fixed Windows path. detectSdk rejects a null or
 * non-existent result.
 */
package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkLocator {

	private static final Logger LOG = LoggerFactory.getLogger(SdkLocator.class);
	
	/**
	 * A failure here is an IllegalStateException during static initialisation, which the JVM
	 * reports as ExceptionInInitializerError on first use of the class.
	 */
	private static final AndroidSdk sdk = detectSdk();

	public static AndroidSdk getSdk() {
		return sdk;
	}

	private static AndroidSdk detectSdk() {
		try {
			String sdkPath = findSdkPath();
			if (sdkPath == null) {
				throw new FileNotFoundException("Could not detect Android SDK - please set ANDROID_HOME environment variable");
			}
			Path sdkDir = Paths.get(sdkPath);
			if (!Files.exists(sdkDir)) {
				throw new FileNotFoundException("Could not find Android SDK from " + sdkDir + " - please set ANDROID_HOME environment variable");
			}
			return new AndroidSdk(sdkDir);
		} catch (IOException e) {
			throw new IllegalStateException("Could not find Android SDK dir", e);
		}
	}

	private static String findSdkPath() throws IOException {
		// first check androidHome system property (-DandroidHome=/path/to/sdk/dir)
		String androidHome = System.getProperty("androidHome");
		if (androidHome != null) {
			LOG.debug("Found SDK path from -D{}: {}", "androidHome", androidHome);
			return androidHome;
		}
		
		// then check ANDROID_HOME environment variable
		androidHome = System.getenv("ANDROID_HOME");
		if (androidHome != null) {
			LOG.debug("Found SDK path from {}: {}", "ANDROID_HOME", androidHome);
			return androidHome;
		}
		
		// read SDK home details from default .android/ddms.cfg file
		Path ddms = Paths.get(SystemUtils.USER_HOME, ".android", "ddms.cfg");
		if (Files.exists(ddms)) {
			Properties properties = new Properties();
			try (InputStream is = Files.newInputStream(ddms)) {
				properties.load(is);
			}
			String lastSdkPath = properties.getProperty("lastSdkPath");
			LOG.debug("Found SDK path from {}: {}", ddms, lastSdkPath);
			// If ddms.cfg exists but lacks lastSdkPath, this returns null without trying the
			// Windows default, and detectSdk then reports that no SDK was detected.
			return lastSdkPath;
		}
		
		// make a try with default SDK location if on windows
		if (SystemUtils.IS_OS_WINDOWS) {
			// Returned without an existence check; detectSdk throws if the directory is not there.
			return "c:\\Program Files\\Android\\android-sdk";
		}
		else {
			return null;
		}
	}


}
