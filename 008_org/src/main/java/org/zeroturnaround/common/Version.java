package org.zeroturnaround.common;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds a given version text, allowing comparison between versions using the VersionComparator
 */
public final class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1284660207086852710L;

    private static final Pattern VERSION_PATTERN = Pattern
        .compile("^[\\d]+(\\.[\\d]+)*?(\\+?[\\da-zA-Z]+)?(\\-(SNAPSHOT|((M|RC)[\\d]+)))?$");

    private final String trimmedRawText;

    private final boolean snapshot;

    public Version(String version) {
        trimmedRawText = StringUtils.trimToEmpty(version);

        if (!isValidVersionFormat(trimmedRawText)) {
            throw new IllegalArgumentException("Illegal version format : " + version);
        }

        snapshot = trimmedRawText.toLowerCase(Locale.ENGLISH).endsWith("-snapshot");
    }

    public static boolean isValidVersionFormat(String text) {
        return VERSION_PATTERN.matcher(text).matches();
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        return trimmedRawText;
    }

    public boolean isBefore(Version updateSiteVersion) {
        return compareTo(updateSiteVersion) < 0;
    }

    public boolean isAfter(Version updateSiteVersion) {
        return compareTo(updateSiteVersion) > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass().equals(Version.class)) {
            Version that = (Version) obj;
            // compares the raw text, not equality by VersionComparator
            return trimmedRawText.equals(that.trimmedRawText);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return trimmedRawText.hashCode();
    }

    @Override
    public int compareTo(@NotNull Version that) {
        return VersionComparator.getInstance().compare(trimmedRawText, that.trimmedRawText);
    }
}
