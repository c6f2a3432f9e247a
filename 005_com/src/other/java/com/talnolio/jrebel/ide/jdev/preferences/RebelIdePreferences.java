/*
 * Typed view over the IDE-wide property storage that holds the JRebel settings: the external agent
 * jar path, the enabled flag, the debugger-support flag and the agent selection. Each getter
 * passes a default to the storage's OrSetDefault reads: an empty path, true for both flags, and
 * the GRIFFIN name for the selection. The agent selection is stored as its name field and turned
 * back into an enum by AgentSelection.toSelection.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;

import oracle.javatools.data.PropertyStorage;

public class RebelIdePreferences {

    private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
    private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
    private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
    private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";
    /**
     * Built in getInstance by adapting JDeveloper's PropertyStorage through
     * getIdePreferencesStorage, so every instance over the same storage shares the same values.
     */
    private final PropertyStorageBackedStorage storage;

    public RebelIdePreferences(PropertyStorageBackedStorage storage) {
        this.storage = storage;
    }

    public static RebelIdePreferences getInstance(PropertyStorage storage) {
        return new RebelIdePreferences(JDeveloperStorageAdapter.getIdePreferencesStorage(storage));
    }

    public String getExternalJRebelJarPath() {
        return storage.getStringOrSetDefault(JREBEL_JAR_PATH, "");
    }

    public void setExternalJRebelJarPath(String jrebelJarPath) {
        storage.setString(JREBEL_JAR_PATH, jrebelJarPath);
    }

    public boolean isJrebelEnabled() {
        return storage.getBooleanOrSetDefault(JREBEL_ENABLED, true);
    }

    public void setJrebelEnabled(boolean jrebelEnabled) {
        storage.setBoolean(JREBEL_ENABLED, jrebelEnabled);
    }

    public boolean isEnableDebuggerSupport() {
        return storage.getBooleanOrSetDefault(ENABLE_DEBUGGER_SUPPORT, true);
    }

    public void setEnableDebuggerSupport(boolean enableDebuggerSupport) {
        storage.setBoolean(ENABLE_DEBUGGER_SUPPORT, enableDebuggerSupport);
    }

    public AgentSelection getAgentSelection() {
        // An unset key falls back to GRIFFIN's name. How any other stored name maps to an enum
        // value is decided by toSelection.
        final String selectionName = storage.getStringOrSetDefault(AGENT_SELECTION, AgentSelection.GRIFFIN.name);
        return AgentSelection.toSelection(selectionName);
    }

    public void setAgentSelection(AgentSelection selection) {
        // Stores the enum's name field, not Enum.name(), which matches the key value that
        // getAgentSelection reads back.
        storage.setString(AGENT_SELECTION, selection.name);
    }

}
