/*
 * Fills a property map with host details taken from the JVM: operating system and version, default
 * time zone, user name, country, country format and language, core count, total RAM when it can be
 * read, and the version and build date of the given artifact.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTimeZone;

public final class SystemInfoEnricher implements PropsEnricher {

    private final ArtifactVersion jrebel;

    public SystemInfoEnricher(ArtifactVersion jbVersion) {
        this.jrebel = jbVersion;
    }

    @Override
    public void enrich(Props props) {
        PropsUtil.put(props, "$os", SystemUtils.OS_NAME);
        props.put("$timezone", DateTimeZone.getDefault().toString());
        PropsUtil.put(props, "OS Version", SystemUtils.OS_VERSION);
        PropsUtil.put(props, "Username", SystemUtils.USER_NAME);
        PropsUtil.put(props, "User Country", SystemUtils.USER_COUNTRY);
        PropsUtil.put(props, "User Country Format", System.getProperty("user.country.format"));
        PropsUtil.put(props, "User Language", SystemUtils.USER_LANGUAGE);
        PropsUtil.put(props, "Number of cores", SystemMetrics.getCoreCount());
        Number totalRam = SystemMetrics.getTotalRamBytes(false);
        if (totalRam != null) {
            // Converts bytes to whole megabytes, e.g. 17179869184 / 1048576 = 16384 MB, rounded to
            // the nearest long; the entry is skipped when the size is unknown.
            PropsUtil.put(props, "RAM size (MB)", Math.round(totalRam.doubleValue() / (double) (1024 * 1024)));
        }
        props.put("JRebel Version", this.jrebel.version);
        props.put("JRebel DateTime", this.jrebel.getBuildDate());
    }

}
