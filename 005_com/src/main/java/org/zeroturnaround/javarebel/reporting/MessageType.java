/*
 * Enumerates the report message kinds, and each constant pairs a wire name with a send policy and
 * a proxy flag. Each constant builds a Strategy from a preference key, formed from its own
 * constant name plus ".track_event.sent", and one SendFilterImpl policy. shouldTrack and
 * shouldIdentify reject a null license and then defer to that strategy. The once-only policy keeps
 * its state in the caller's Preferences: a passing track check writes the key, and later non-eval
 * checks for the same type read it back and fail.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType implements IMessageType {
	// metrics

	Activate(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate", false),
	Register(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register", false),
	Configured(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured", false),
	Startup(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup", false),
	Reload(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload", false),
	Stats(SendFilterImpl.ALL_ALWAYS, "stats"),
	Connectivity(SendFilterImpl.ALL_ALWAYS, "connectivity"),
	ReportingConsent(SendFilterImpl.ALL_ALWAYS, "reporting-consent"),
	Multicast(SendFilterImpl.ALL_ALWAYS, "multicast"),

	IdeSupport(SendFilterImpl.ALL_ALWAYS, "ide.send-support"),

	IdeNotifications(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.notifications"),

	IdeProjectConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.project-config"),
	IdeAgentConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.agent-config"),
	IdeSetupGuide(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.setup-guide"),
	IdeTimePerRedeploy(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.time-per-redeploy"),
	IdeRebelXmlConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-config"),
	IdeRebelXmlRestore(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-restore"),

	IdentifyOnly(SendFilterImpl.TRACK_NEVER_IDENTIFY_ALWAYS, "identify-only"),
	TechStack(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "tech-stack"),
	IntellijAutoCompile(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "intellij.autocompile"),
	Nps(SendFilterImpl.ALL_ALWAYS, "nps"),
	;

	private final Strategy strategy;

	private final String name;

	private final boolean useProxy;

	/**
	 * Defaults useProxy to true.
	 */
	MessageType(SendFilter filter, String name) {
		this(filter, name, true);
	}

	MessageType(SendFilter filter, String name, boolean useProxy) {
		// The enum's name is already set when this body runs, so the key is, for example,
		// "Reload.track_event.sent". Renaming a constant therefore changes its stored key and
		// forgets any earlier once-only record.
		this.strategy = new Strategy(this + ".track_event.sent", filter);
		this.name = name;
		this.useProxy = useProxy;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * A null license returns false before the filter runs. For the once-only policy, a passing
	 * check also writes to preferences, so each call can change the result of the next one.
	 */
	public boolean shouldTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
		return licenseInfo != null && this.strategy.isValidTrack(licenseInfo, preferences);
	}

	/**
	 * The license is checked only for null; the policy alone decides the rest.
	 */
	public boolean shouldIdentify(ILicensing.SDKLicenseInfo licenseInfo) {
		return licenseInfo != null && this.strategy.isValidIdentify();
	}

	public boolean useProxy() {
		return useProxy;
	}

	private static class Strategy {

		/**
		 * Preference key under which the once-only policy records that this type was tracked.
		 */
		private String persistenceId;

		private SendFilter filter;

		Strategy(String persistenceId, SendFilter filter) {
			this.persistenceId = persistenceId;
			this.filter = filter;
		}

		boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
			return filter.isValidTrack(licenseInfo, preferences, persistenceId);
		}

		boolean isValidIdentify() {
			return filter.isValidIdentify();
		}
	}

	private interface SendFilter {
		boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);
		boolean isValidIdentify();
	}

	private enum SendFilterImpl implements SendFilter {
		ALL_ALWAYS {
			@Override
			public boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		},
		TRACK_ALWAYS_IDENTIFY_NEVER {
			@Override
			public boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return false;
			}
		},
		TRACK_NEVER_IDENTIFY_ALWAYS {
			@Override
			public boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return false;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		},
		/**
		 * Trace for a non-eval license: on the first call the key is null, so "true" is written
		 * and the call returns true. On the second call it reads "true" (case-insensitively) and
		 * returns false. Eval licenses skip the read and always pass, but they still write the
		 * flag.
		 */
		TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
			@Override
			public boolean isValidTrack(ILicensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				if (!isEval(licenseInfo)) {
					String value = getValue(preferences, persistenceId);
					if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString())) {
						return false;
					}
				}
				writeValue(preferences, persistenceId);
				return true;
			}

			@Override
			public boolean isValidIdentify() {
				return true;
			}
		}
		;

		private static String getValue(Preferences preferences, String persistenceId) {
			return preferences.get(persistenceId);
		}

		private static void writeValue(Preferences preferences, String persistenceId) {
			preferences.put(persistenceId, Boolean.toString(true));
		}

		/**
		 * The license is never null here, because shouldTrack returns early on null.
		 */
		public boolean isEval(ILicensing.SDKLicenseInfo info) {
			return info.isLicenseTypeEval();
		}
	}
}
