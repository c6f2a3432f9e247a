package com.talnolio.jrebel.android.studio;

/**
 * What a build string tells of a build: its time stamp (milliseconds since the epoch), by which builds of the same
 * version are ordered.
 */
public class TrialInfo {
	private final long timestamp;

	private TrialInfo(long timestamp) {
		this.timestamp = timestamp;
	}

	public static TrialInfo parse(String build) {
		try {
			return new TrialInfo(Long.parseLong(build.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int compareWith(TrialInfo other) {
		return Long.compare(timestamp, other.timestamp);
	}
}
