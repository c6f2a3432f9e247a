/*
 * Adds a fixed set of machine, locale and product properties to a metrics event builder each time
 * accept is called. Values come from SystemUtils, Joda's default time zone, the CPU count and
 * memory size that SystemResources caches at class load, and the version and project id given at
 * construction. The keys starting with '$' sit alongside plain-text keys in the same builder.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTimeZone;

public class SystemInfoContributor implements PropertiesContributor {

    private final JRebelVersion version;

    private final String projectId;

    public SystemInfoContributor(JRebelVersion version, String projectId) {
        this.version = version;
        this.projectId = projectId;
    }

    @Override
    public void accept(EventProperties.Builder builder) {
        builder.putProperty("$os", PropertyValue2.ofString(SystemUtils.OS_NAME));
        builder.putProperty("$timezone",
                PropertyValue2.ofString(DateTimeZone.getDefault().toString()));
        builder.putProperty("OS Version",
                PropertyValue2.ofString(SystemUtils.OS_VERSION));
        builder.putProperty("Username",
                PropertyValue2.ofString(SystemUtils.USER_NAME));
        builder.putProperty("User Country",
                PropertyValue2.ofString(SystemUtils.USER_COUNTRY));
        // This system property is read on each call and its property is added only when it is set,
        // so some events lack the "User Country Format" key.
        String regionFormatSetting = System.getProperty("user.country.format");
        if (regionFormatSetting != null) {
            builder.putProperty("User Country Format",
                    PropertyValue2.ofString(regionFormatSetting));
        }
        builder.putProperty("User Language",
                PropertyValue2.ofString(SystemUtils.USER_LANGUAGE));
        builder.putProperty("Number of cores",
                PropertyValue2.ofInteger(SystemResources.getCpuCount()));
        // Bytes become megabytes rounded to the nearest whole number, for example 17179869184 /
        // 1048576 = 16384. The Long from getTotalMemory is unboxed for the division.
        builder.putProperty("RAM size (MB)",
                PropertyValue2.ofLong(Math.round(SystemResources.getTotalMemory() / (1024.0 * 1024))));
        // projectId is passed in unchanged from the constructor.
        builder.putProperty("Project random id", PropertyValue2.ofString(projectId));
        builder.putProperty("JRebel Version",
                PropertyValue2.ofString(this.version.getVersion()));
        builder.putProperty("JRebel DateTime",
                PropertyValue2.ofDateTime(this.version.getDateTime()));
    }

}
