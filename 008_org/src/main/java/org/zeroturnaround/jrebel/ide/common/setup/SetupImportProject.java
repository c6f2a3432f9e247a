package org.zeroturnaround.jrebel.ide.common.setup;

/** A project that jr-setup.json asks the IDE to set up for JRebel. */
public class SetupImportProject {

    private final String name;
    private final boolean enableJRebel;
    private final boolean enableRemoteServerSupport;
    private final boolean overwriteRebelXml;
    private final boolean overwriteRebelRemoteXml;
    private final boolean overrideConfigurationFileLocation;
    private final String configurationFileLocation;

    public SetupImportProject(String name, boolean enableJRebel, boolean enableRemoteServerSupport, boolean overwriteRebelXml,
                              boolean overwriteRebelRemoteXml, boolean overrideConfigurationFileLocation, String configurationFileLocation) {
        this.name = name;
        this.enableJRebel = enableJRebel;
        this.enableRemoteServerSupport = enableRemoteServerSupport;
        this.overwriteRebelXml = overwriteRebelXml;
        this.overwriteRebelRemoteXml = overwriteRebelRemoteXml;
        this.overrideConfigurationFileLocation = overrideConfigurationFileLocation;
        this.configurationFileLocation = configurationFileLocation;
    }

    public String getName() {
        return name;
    }

    public boolean isEnableJRebel() {
        return enableJRebel;
    }

    public boolean isEnableRemoteServerSupport() {
        return enableRemoteServerSupport;
    }

    public boolean isOverwriteRebelXml() {
        return overwriteRebelXml;
    }

    public boolean isOverwriteRebelRemoteXml() {
        return overwriteRebelRemoteXml;
    }

    public boolean isOverrideConfigurationFileLocation() {
        return overrideConfigurationFileLocation;
    }

    public String getConfigurationFileLocation() {
        return configurationFileLocation;
    }

    @Override
    public String toString() {
        return "SetupImportProject{name=" + name + ", enableJRebel=" + enableJRebel + ", enableRemoteServerSupport=" + enableRemoteServerSupport + "}";
    }
}
