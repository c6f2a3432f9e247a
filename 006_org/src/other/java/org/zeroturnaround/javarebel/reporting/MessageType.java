/*
 * Lists the reporting message types, each pairing a wire name and a proxy flag with a send filter
 * that decides whether to track the message and whether identification applies. shouldTrack and
 * shouldIdentify return false for a null license, and otherwise delegate through a per-type
 * Strategy to one of the SendFilterImpl rules. The once-only rule keeps its state in Preferences,
 * keyed by the constant's name plus a fixed suffix, so each message type has its own flag.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType {

	// the optional boolean tells whether the message may be sent through a proxy (defaults to true)

	/* standard license specific messages */
	Activate(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate", false),
	Register(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register", false),
	Configured(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured", false),
	Startup(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup", false),
	Reload(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload", false),
	Stats(SendFilterImpl.ALL_ALWAYS, "stats"),
	Connectivity(SendFilterImpl.ALL_ALWAYS, "connectivity"),
	ReportingConsent(SendFilterImpl.ALL_ALWAYS, "reporting-consent"),
	Multicast(SendFilterImpl.ALL_ALWAYS, "multicast"),

	/* IDE specific messages */
	IdeSupport(SendFilterImpl.ALL_ALWAYS, "ide.send-support"),
	IdeNotifications(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.notifications"),
	IdeProjectConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.project-config"),
	IdeAgentConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.agent-config"),
	IdeSetupGuide(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.setup-guide"),
	IdeTimePerRedeploy(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.time-per-redeploy"),
	IdeRebelXmlConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-config"),
	IdentifyOnly(SendFilterImpl.TRACK_NEVER_IDENTIFY_ALWAYS, "identify-only"),
	TechStack(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "tech-stack"),
	IntellijAutoCompile(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "intellij.autocompile"),


	/* NPS survey specific messages */
	Nps(SendFilterImpl.ALL_ALWAYS, "nps");



	/**
	 * ALL_ALWAYS and the two fixed TRACK_ variants return constant answers. Only
	 * TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE reads or writes preferences.
	 */
	private enum SendFilterImpl implements SendFilter {

		ALL_ALWAYS {
			@Override
			public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		},

		TRACK_ALWAYS_IDENTIFY_NEVER {
			@Override
			public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return false;
			}
		},

		TRACK_NEVER_IDENTIFY_ALWAYS {
			@Override
			public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return false;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		},

		TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
			@Override
			public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				// For a non-eval license, a stored "true" (in any case) blocks every call after
				// the first. An eval license skips the check. Both paths store "true" before
				// returning true. For example, a first non-eval call finds no value, writes "true"
				// and returns true, and the next call returns false.
				if (!isEval(licenseInfo)) {
					String value = getValue(preferences, persistenceId);
					if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString()))
						return false;
				}
				writeValue(preferences, persistenceId);
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		};

		private static String getValue(Preferences preferences, String persistenceId) {
			return preferences.get(persistenceId);
		}

		private static void writeValue(Preferences preferences, String persistenceId) {
			preferences.put(persistenceId, Boolean.toString(true));
		}

		public boolean isEval(Licensing.SDKLicenseInfo info) {
		    // Only a license type equal to 129 takes the eval path; every other type goes through
		    // the once-only check.
		    return info.getLicenseType() == 129;
		}
	}


	private static interface SendFilter {
		boolean isValidIdentify();
		boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);
	}


	private static class Strategy {
		private String persistenceId;
		private SendFilter filter;

		Strategy(String persistenceId, SendFilter filter) {
			this.persistenceId = persistenceId;
			this.filter = filter;
		}

		boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
			return filter.isValidTrack(licenseInfo, preferences, persistenceId);
		}

		boolean isValidIdentify() {
			return filter.isValidIdentify();
		}
	}

	private final Strategy strategy;
	private final String name;
	private final boolean useProxy;

	private MessageType(SendFilter filter, String name) {
		this(filter, name, true);
	}

	private MessageType(SendFilter filter, String name, boolean useProxy) {
		// Inside the constructor, this.toString() gives the constant's name, so Activate gets the
		// key "Activate.track_event.sent". Renaming a constant changes its key, so flags stored
		// under the old key are no longer found.
		this.strategy = new Strategy(this + ".track_event.sent", filter);
		this.name = name;
		this.useProxy = useProxy;
	}

	public String getName() {
		return name;
	}

	public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
		// A null license short-circuits before the strategy runs, so no preference is read or
		// written.
		return licenseInfo != null && strategy.isValidTrack(licenseInfo, preferences);
	}

	public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
		return licenseInfo != null && strategy.isValidIdentify();
	}

	public boolean useProxy() {
		return useProxy;
	}

}
