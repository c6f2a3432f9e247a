/*
 * Holds a dotted version string with its build string and packs the version into an integer code
 * once, in the constructor. Ordering (compareVersions, compareTo, isAtLeast, isOlderThan) uses
 * that code first and falls back to the TrialInfo parsed from each build. equals and hashCode
 * compare the raw version and build strings instead.
 */
package com.zt.jrebel.android.version;

import com.talnolio.jrebel.android.studio.TrialInfo;
import org.joda.time.DateTime;

/**
 * JRebel version made of a dotted version string (%d.%d.%d) and a build string.
 * <p>Versions are compared by the numeric code of their major, minor and patch parts first,
 * then by their parsed builds when both have one.</p>
 */
public class JRebelVersion implements Comparable {
	//
	// Fields
	//
	
	private final String version;
	private final String build;
	private final int code;
	
	//
	// Constructors
	//
	
	public JRebelVersion(String version, String build) {
		this.version = version;
		this.build = build;
		// The code is computed once here, and every comparison reads only this field, not the
		// version string.
		this.code = encodeVersion(this.version);
	}
	
	//
	// Accessors
	//
	
	public String getVersion() {
		return version;
	}
	
	public int getCode() {
		return code;
	}
	
	
	
	public String getBuild() {
		return build;
	}
	
	/** The build string of a release is its time stamp. */
	public String getTimestamp() {
		return build;
	}
	
	public DateTime getDateTime() {
		TrialInfo info = parseBuild();
		// Null when there is no build, so callers must handle a missing date.
		return info == null ? null : new DateTime(info.getTimestamp());
	}
	
	public TrialInfo parseBuild() {
		return build == null ? null : TrialInfo.parse(build);
	}
	
	//
	// Public Functions
	//
	
	@Override
	public String toString() {
		return version.contains("SNAPSHOT") ? version + " (" + build + ")" : version;
	}
	
	public boolean isAtLeast(JRebelVersion other) {
		return compareVersions(other) >= 0;
	}
	
	public boolean isOlderThan(JRebelVersion other) {
		return compareVersions(other) < 0;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((build == null) ? 0 : build.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		JRebelVersion other = (JRebelVersion) obj;
		if (build == null) {
			if (other.build != null) return false;
		} else if (!build.equals(other.build)) return false;
		if (version == null) {
			if (other.version != null) return false;
		} else if (!version.equals(other.version)) return false;
		return true;
	}
	
	//
	// Private Functions
	//
	
	private static int encodeVersion(String version) {
		try {
			String[] components = version.split("\\.", 3);
			if (components.length != 3) return 0;
			
			// Major sits from bit 24, minor from bit 16 and patch in the low bits:
			// "7.0.2-SNAPSHOT" gives (7 << 24) | (0 << 16) | 2 = 117440514.
			return (Integer.valueOf(components[0]) << 24)
				| (Integer.valueOf(components[1]) << 16)
					| Integer.valueOf(numericPrefix(components[2]));
		} catch (NumberFormatException e) {
			// Also reached when the patch part starts with a non-digit, since its prefix is then
			// empty and Integer.valueOf("") fails.
			return 0;
		}
	}
	
	private static String numericPrefix(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Stops at the first non-digit; if every character is a digit the whole string is
			// returned.
			if (!Character.isDigit(c)) return value.substring(0, i);
		}
		return value;
	}
	
	public int compareVersions(JRebelVersion other) {
		// Different codes decide alone, so 7.1.0 ranks above 7.0.9 whatever their builds.
		if (code != other.code) return code > other.code ? 1 : -1;
		
		TrialInfo info = parseBuild();
		TrialInfo otherInfo = other.parseBuild();
		// With equal codes, builds matter only when both parse; otherwise the versions count as
		// equal.
		if (info != null && otherInfo != null) {
			return info.compareWith(otherInfo);
		}
		
		return 0;
	}
	
	@Override
	public int compareTo(Object o) {
		return compareVersions((JRebelVersion) o);
	}
	
}
