/*
 * Lists the reporting message types and decides, for each one, whether a track or identify message
 * may be sent for a license. Every constant accepts all LicenceType values for both checks. The
 * decision therefore turns on the license being non-null and its type string naming a LicenceType.
 * For tracking, it also depends on the constant's filter, reached through a Strategy bound to the
 * preference key "<constant name>.track_event.sent".
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType {
	Alias(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS), 
	AliasIssue(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS), 
	Activate(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE), 
	Register(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE), 
	Configured(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE), 
	Startup(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE), 
	Reload(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE), 
	Stats(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS), 
	Connectivity(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS), 
	Multicast(LicenceType.values(), LicenceType.values(), TrackFilterImpl.TRACK_ALWAYS);
	
	private interface TrackFilter {
		boolean isValid(SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);
	}

	private enum TrackFilterImpl implements TrackFilter {
		TRACK_ALWAYS {
			public boolean isValid(SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				return true;
			}
		},
		// It's very important to call writeValue for track events, that has to be marked as one-time-firing only.
		// Otherwise in case of non-eval license the track event would fire everytime.
		TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
			// Take Reload with a license whose type is not 129: the first call finds no "true"
			// under Reload.track_event.sent, so it stores "true" and returns true. Later calls
			// find "true", compared case-insensitively, and return false. A license of type 129
			// skips the check and always returns true, rewriting the flag each time.
			public boolean isValid(SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
				if (!isEval(licenseInfo)) {
					String storedValue = getValue(preferences, persistenceId);
					// If value is present, send was validated already
					if (storedValue != null && storedValue.toLowerCase().equals(Boolean.toString(true))) {
						return false;
					};
				}
				// Write information when event was sent
				writeValue(preferences, persistenceId);
				return true;
			}
		};

		private static String getValue(Preferences preferences, String persistenceId) {
			return preferences.get(persistenceId);
		}

		private static void writeValue(Preferences preferences, String persistenceId) {
			preferences.put(persistenceId, Boolean.toString(true));
		}

		public boolean isEval(SDKLicenseInfo info) {
			return info.getLicenseType() == 129;
		}
	}

	private final Set<LicenceType> validTrack;
	private final Set<LicenceType> validIdentify;
	private Strategy strategy;

	MessageType(LicenceType[] validTrackTypes, LicenceType[] validIdentifyTypes, TrackFilter filter) {
		this.validTrack = new HashSet<LicenceType>(Arrays.asList(validTrackTypes));
		this.validIdentify = new HashSet<LicenceType>(Arrays.asList(validIdentifyTypes));
		// toString of a constant is its name, so Reload gives Reload.track_event.sent and each
		// constant keeps its own flag.
		this.strategy = new Strategy(this.toString() + ".track_event.sent", filter);
	}

	public boolean shouldTrack(SDKLicenseInfo licenseInfo, Preferences preferences) {
		// LicenceType.valueOf throws IllegalArgumentException if the type string names no
		// constant. Because && stops at the first false, the strategy, which may write the flag,
		// is consulted only after the type check passes.
		return licenseInfo != null && validTrack.contains(LicenceType.valueOf(licenseInfo.getTypeAsString())) && strategy.isValid(licenseInfo, preferences);
	}

	public boolean shouldIdentify(SDKLicenseInfo licenseInfo) {
		return licenseInfo != null && validIdentify.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()));
	}

	private class Strategy {
		private String persistenceId;
		private TrackFilter filter;

		public Strategy(String persistenceId, TrackFilter filter) {
			this.persistenceId = persistenceId;
			this.filter = filter;
		}

		public boolean isValid(SDKLicenseInfo licenseInfo, Preferences preferences) {
			return filter.isValid(licenseInfo, preferences, persistenceId);
		}
	}
}
