/*
 * Saves wizard settings into a Properties object and restores them from one. Keys use the
 * rebel.env. prefix, except the redeploy time, which uses rebel.stats.time, and the license file
 * option handles its own keys. Reading removes each key it handles before passing the remaining
 * properties to the license file option.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.util.PropertiesUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WizardStateUtil {
	private static final Log log = LogFactory.getLog(WizardStateUtil.class);
	
	private static final String PROP_PREFIX = "rebel.env.";

    private static final String PROP_IDE = PROP_PREFIX + "ide";
    private static final String PROP_MAVEN = PROP_PREFIX + "maven";
    private static final String PROP_IDE_SERVER_START = PROP_PREFIX + "ide_server_start";
    private static final String PROP_JAVA_VERSION = PROP_PREFIX + "java_version";
	private static final String PROP_OPERATING_SYSTEM = PROP_PREFIX + "operating_system";
	private static final String PROP_SERVER = PROP_PREFIX + "server";

    private static final String PROP_REBEL_STATS_TIME = "rebel.stats.time";
	
	/**
	 * Every Item getter must return non-null, since each id is taken with getId(); the license
	 * option then writes its own entries.
	 */
	public static void toProperties(Properties props, WizardState state) {
	    props.setProperty(PROP_IDE, state.getIDE().getId());
	    props.setProperty(PROP_MAVEN, String.valueOf(state.isMavenUsed()));
        props.setProperty(PROP_IDE_SERVER_START, String.valueOf(state.isStartServerFromIDE()));
        props.setProperty(PROP_JAVA_VERSION, state.getJavaVersion().getId());
		props.setProperty(PROP_OPERATING_SYSTEM, state.getOperatingSystem().getId());
		props.setProperty(PROP_SERVER, state.getServer().getId());
        props.setProperty(PROP_REBEL_STATS_TIME, String.valueOf(state.getRedeployTime()));
		state.licenseFile().write(props);
	}

	public static void readFromProperties(Properties props, WizardState state) {
		if (props == null) {
			return;
		}
		
		// remove both reads and deletes the key; when toItem yields null, the current IDE stays as
		// it is.
		Item ide = PropertiesUtil.toItem(IDE.ALL, (String) props.remove(PROP_IDE));
		if (ide != null) {
			state.setIDE(ide);
		}

		String mavenStr = (String) props.remove(PROP_MAVEN);
		if (mavenStr != null) {
			state.setMavenUsed(PropertiesUtil.toBoolean(mavenStr));
		}

		String ideServerStartStr = (String) props.remove(PROP_IDE_SERVER_START);
		if (ideServerStartStr != null) {
			state.setStartServerFromIDE(PropertiesUtil.toBoolean(ideServerStartStr));
		}

		Item javaVersion = PropertiesUtil.toItem(JavaVersion.ALL, (String) props.remove(PROP_JAVA_VERSION));
		if (javaVersion != null) {
			state.setJavaVersion(javaVersion);
		}
	
		Item operatingSystem = PropertiesUtil.toItem(OperatingSystem.ALL, (String) props.remove(PROP_OPERATING_SYSTEM));
		if (operatingSystem != null) {
			state.setOperatingSystem(operatingSystem);
		}

		// Read after the Java version because getServersAvailable depends on it: with java14
		// restored, a saved "tomcat" id is looked up among ALL_V14 rather than ALL_V15.
		Item server = PropertiesUtil.toItem(state.getServersAvailable(), (String) props.remove(PROP_SERVER));
		if (server != null) {
			state.setServer(server);
		}

		// Catching Exception also swallows any exception thrown by a listener that setRedeployTime
		// notifies, not only a NumberFormatException from parseInt.
		String redeployTimeStr = (String) props.remove(PROP_REBEL_STATS_TIME);
		if (redeployTimeStr != null) {
			try {
				state.setRedeployTime(Integer.parseInt(redeployTimeStr));
			} catch (Exception e) {
				// invalid value, keep the current redeploy time
			}
		}
		
		// Runs last, on the Properties with the wizard keys already removed.
		state.licenseFile().read(props);
	}
}
