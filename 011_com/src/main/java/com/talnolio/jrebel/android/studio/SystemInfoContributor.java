package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

import org.apache.commons.lang3.SystemUtils;

public class SystemInfoContributor implements PropertiesContributor {

    private final JRebelVersion version;

    private final String projectId;

    public SystemInfoContributor(JRebelVersion version, String projectId) {
        this.version = version;
        this.projectId = projectId;
    }

    @Override
    public void accept(MetricsEvent.Builder builder) {
        builder.putProperty("$os", PropertyValue.ofString(SystemUtils.OS_NAME));
        builder.putProperty("$timezone",
                PropertyValue.ofString(TimeZones.getDefault().toString()));
        builder.putProperty("OS Version",
                PropertyValue.ofString(SystemUtils.OS_VERSION));
        builder.putProperty("Username",
                PropertyValue.ofString(SystemUtils.USER_NAME));
        builder.putProperty("User Country",
                PropertyValue.ofString(SystemUtils.USER_COUNTRY));
        String regionFormatSetting = System.getProperty("user.country.format");
        if (regionFormatSetting != null) {
            builder.putProperty("User Country Format",
                    PropertyValue.ofString(regionFormatSetting));
        }
        builder.putProperty("User Language",
                PropertyValue.ofString(SystemUtils.USER_LANGUAGE));
        builder.putProperty("Number of cores",
                PropertyValue.ofInteger(SystemResources.getCpuCount()));
        builder.putProperty("RAM size (MB)",
                PropertyValue.ofLong(Math.round(SystemResources.getTotalMemory() / (1024.0 * 1024))));
        builder.putProperty("Project random id", PropertyValue.ofString(projectId));
        builder.putProperty("JRebel Version",
                PropertyValue.ofString(this.version.getVersion()));
        builder.putProperty("JRebel DateTime",
                PropertyValue.ofDateTime(this.version.getDateTime()));
    }

}
