package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocatorFactory;

public final class LicensingConf implements LicensingSettings {

	private static final boolean fatalLicensing = RebelConf.getBooleanOrDefault("rebel.fatal_licensing", false);

	private static final boolean exitEval = RebelConf.getBooleanOrDefault("rebel.exit_eval", false);

	private static boolean isFatalLicensing() {
		return fatalLicensing;
	}

	private static boolean isExitEval() {
		return exitEval;
	}

	public static String getLicenseUrl() {
		return RebelConf.getProperty("rebel.license.url");
	}

	public static String getLicenseEmail() {
		return RebelConf.getProperty("rebel.license.email");
	}

	public static String getLicense() {
		return RebelConf.getProperty("rebel.license");
	}

	public static int getPreferredLicense() {
		return RebelConf.getInteger("rebel.preferred.license", 1);
	}

	public static File getRebelJarDir() {
		File rebelJarPath = AgentLocatorFactory.getInstance().getRebelJarPath();
		if (rebelJarPath == null) return null;
		return rebelJarPath.getParentFile();
	}

	public static File getMetaDataDir() {
		return RebelFileLayout.getPreferredMetaDataDir();
	}

	public static String getUserAgent() {
		String basic = "JRebel-Licensing/";
		boolean suppressVersionInfo = RebelConf.getBooleanOrDefault("rebel.http.suppress-user-agent-version", false);
		String rebelVersion = !suppressVersionInfo ? RebelConf.getRebelVersion() : "unknown";
		return String.format("%s%s;", basic, rebelVersion);
	}
}
