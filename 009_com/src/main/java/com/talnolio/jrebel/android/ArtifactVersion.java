/*
 * Immutable value that pairs a version string with an optional build date string, plus a numeric
 * version code computed once at construction. Equality and hashing use only the two strings, since
 * the code follows from the version. The build date stays text and is parsed only on request.
 */
package com.talnolio.jrebel.android;

import org.joda.time.DateTime;

public final class ArtifactVersion {
  public final String version;
  public final String buildDate;
  public final int versionCode;

  public ArtifactVersion(String version, String buildDate) {
    this.version = version;
    this.buildDate = buildDate;
    // A null version makes this throw, since the parser below only catches number format errors.
    this.versionCode = parseVersionCode(version);
  }

  public final DateTime getBuildDate() {
    if (buildDate == null) {
      return null;
    }
    // Joda parses ISO-style text and throws IllegalArgumentException on anything else.
    return DateTime.parse(buildDate);
  }

  @Override
  public final String toString() {
    // Snapshot versions append the build date in parentheses, which prints null when no date was
    // given.
    if (version.contains("SNAPSHOT")) {
      return version + " (" + buildDate + ")";
    }
    return version;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (buildDate == null ? 0 : buildDate.hashCode());
    result = prime * result + (version == null ? 0 : version.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ArtifactVersion other = (ArtifactVersion) obj;
    if (buildDate == null) {
      if (other.buildDate != null) {
        return false;
      }
    } else if (!buildDate.equals(other.buildDate)) {
      return false;
    }
    if (version == null) {
      if (other.version != null) {
        return false;
      }
    } else if (!version.equals(other.version)) {
      return false;
    }
    return true;
  }

  /**
   * Packs major, minor and the leading digits of the patch into one int: 2.5.3-beta gives 2<<24 |
   * 5<<16 | 3 = 0x02050003. Anything without three dot-separated parts, or with a non-numeric
   * major or minor, yields 0.
   */
  private static int parseVersionCode(String version) {
    try {
      String[] components = version.split("\\.", 3);
      if (components.length != 3) {
        return 0;
      }
      int major = Integer.valueOf(components[0]);
      int minor = Integer.valueOf(components[1]);
      String patch = components[2];
      int i = 0;
      while (i < patch.length() && Character.isDigit(patch.charAt(i))) {
        i += 1;
      }
      // A patch starting with a non-digit is cut to the empty string, Integer.valueOf then throws,
      // and the result is 0.
      if (i < patch.length()) {
        patch = patch.substring(0, i);
      }
      return major << 24 | minor << 16 | Integer.valueOf(patch);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
