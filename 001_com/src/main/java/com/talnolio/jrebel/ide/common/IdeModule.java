/*
 * Per-module settings stored as strings in the module's IdeStorage. These are cached XML content
 * with the build tool that produced it, the generation type (IDE or external), an external
 * no-autoconvert flag and the time of the last failed external plugin check. Subclasses supply the
 * storage, the name and the enablement queries. The methods here convert values to and from their
 * stored string form.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public abstract class IdeModule {
    private static final String KEY_CACHED_REBEL_XML = "savedRebelXmlContent";
    private static final String KEY_CACHED_REBEL_XML_BUILD_TOOL = "savedRebelXmlBuildTool";
    private static final String KEY_REBEL_XML_GENERATION_TYPE = "rebelXmlGenerationType";
    private static final String KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT = "rebelXmlExternalGenerationNoAutoconvert";
    private static final String KEY_LAST_EXTERNAL_PLUGIN_CHECK_FAILED_TIME = "lastExternalPluginCheckTime";

    public abstract IdeStorage storage();

    public abstract boolean isJRebelEnabled();

    public abstract boolean isRemoteServerSupportEnabled();

    public abstract void disableRemoteServerSupport();

    /**
     * Name of the IDE module
     */
    public abstract String getName();

    @Nullable
    public String getSavedRebelXmlContent() {
        // Returns null when nothing has been saved or after clearSavedRebelXml.
        return storage().getString(KEY_CACHED_REBEL_XML);
    }

    private void setSavedRebelXmlContent(@Nullable String rebelXml) {
        storage().setString(KEY_CACHED_REBEL_XML, rebelXml);
    }

    /**
     * Content and build tool are cleared together, as setSavedRebelXml writes them together, so a
     * stored tool never outlives its content.
     */
    public void clearSavedRebelXml() {
        setSavedRebelXmlContent(null);
        setSavedRebelXmlBuildTool(null);
    }

    public void setSavedRebelXml(@NotNull String rebelXml, @NotNull BuildTool buildTool) {
        setSavedRebelXmlContent(rebelXml);
        setSavedRebelXmlBuildTool(buildTool);
    }

    /**
     * Any stored value other than "external", including an unset key, counts as IDE generation, so
     * a new module defaults to IDE.
     */
    public boolean isIdeRebelXmlGenerationType() {
        String generation = storage().getString(KEY_REBEL_XML_GENERATION_TYPE);
        return !"external".equals(generation);
    }

    /**
     * Writes "ide" or "external", the only two values that isIdeRebelXmlGenerationType
     * distinguishes.
     */
    public void setRebelXmlGenerationType(boolean ide) {
        storage().setString(KEY_REBEL_XML_GENERATION_TYPE, ide ? "ide" : "external");
    }

    public void setExternalGenerationNoAutoconvert(boolean noAutoconvert) {
        storage().setString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT, String.valueOf(noAutoconvert));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" ignoring case, so an unset key or any other
     * text reads as false.
     */
    public boolean isExternalGenerationNoAutoconvert() {
        return Boolean.parseBoolean(storage().getString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT));
    }

    public void updateLastExternalCheckFailedTimestamp() {
        // Stores the current epoch milliseconds; until this runs, the getter returns the property
        // default of 0.
        getLastExternalCheckFailedTimeProperty().set(System.currentTimeMillis());
    }

    private StorageProperty<Long> getLastExternalCheckFailedTimeProperty() {
        return storage().getLongProperty(KEY_LAST_EXTERNAL_PLUGIN_CHECK_FAILED_TIME, 0L);
    }

    public long getLastExternalCheckFailedTime() {
        return getLastExternalCheckFailedTimeProperty().get();
    }

    @Nullable
    public BuildTool getSavedRebelXmlBuildTool() {
        // Resolves the stored tool name back to a BuildTool through BuildTool.find.
        return BuildTool.find(storage().getString(KEY_CACHED_REBEL_XML_BUILD_TOOL));
    }

    private void setSavedRebelXmlBuildTool(@Nullable BuildTool buildTool) {
        // A null tool is stored as a null string, which is how clearSavedRebelXml removes it.
        storage().setString(KEY_CACHED_REBEL_XML_BUILD_TOOL, buildTool == null ? null : buildTool.getName());
    }

    @Override
    public String toString() {
        return "IdeModule [getName()=" + getName() + "]";
    }
}
