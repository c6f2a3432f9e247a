/*
 * Keeps the plugin's settings in an IDE HashStructure stored under this class's full name inside a
 * given PropertyStorage, with typed getters and setters over four string keys. Getters fill in
 * defaults when a key is absent: an empty jar path, enabled true, debugger support true and the
 * GRIFFIN agent. The agent choice is saved as the enum's own name string, not its constant name,
 * and read back through a lookup that falls back to GRIFFIN.
 */
package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelIdePreferences extends HashStructureAdapter {

  public enum AgentSelection {

    GRIFFIN("embeddedJRebel"),
    OTHER("other");

    /**
     * Persisted value of the constant, e.g. GRIFFIN is stored as "embeddedJRebel", so renaming a
     * constant does not change saved data but changing this string does.
     */
    final String name;

    private AgentSelection(final String name) {
      this.name = name;
    }

    /**
     * Linear search over the stored names; null or any unrecognised string matches nothing and
     * maps to GRIFFIN, so callers never get null.
     */
    private static AgentSelection toSelection(final String name) {
      for (AgentSelection t : values()) {
        if (t.name.equals(name)) {
          return t;
        }
      }
      return GRIFFIN;
    }

  }

  private static final String DATA_KEY = RebelIdePreferences.class.getName();

  private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
  private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
  private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
  private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";

  private RebelIdePreferences(final HashStructure hash) {
    super(hash);
  }

  /**
   * Each call builds a new adapter, but the data always sits under DATA_KEY, so instances over the
   * same storage read and write the same keys.
   */
  public static RebelIdePreferences getInstance(final PropertyStorage storage) {
    return new RebelIdePreferences(findOrCreate(storage, DATA_KEY));
  }

  public String getExternalJRebelJarPath() {
    return getHashStructure().getString(JREBEL_JAR_PATH, "");
  }

  public void setExternalJRebelJarPath(final String jrebelJarPath) {
    getHashStructure().putString(JREBEL_JAR_PATH, jrebelJarPath);
  }

  public boolean isJrebelEnabled() {
    return getHashStructure().getBoolean(JREBEL_ENABLED, true);
  }

  public void setJrebelEnabled(final boolean jrebelEnabled) {
    getHashStructure().putBoolean(JREBEL_ENABLED, jrebelEnabled);
  }

  public boolean isEnableDebuggerSupport() {
    return getHashStructure().getBoolean(ENABLE_DEBUGGER_SUPPORT, true);
  }

  public void setEnableDebuggerSupport(final boolean enableDebuggerSupport) {
    getHashStructure().putBoolean(ENABLE_DEBUGGER_SUPPORT, enableDebuggerSupport);
  }

  public AgentSelection getAgentSelection() {
    // With no saved value the default is GRIFFIN's stored name, which toSelection turns back into
    // GRIFFIN.
    final String name = getHashStructure().getString(AGENT_SELECTION, AgentSelection.GRIFFIN.name);
    return AgentSelection.toSelection(name);
  }

  public void setAgentSelection(final AgentSelection agentSelection) {
    getHashStructure().putString(AGENT_SELECTION, agentSelection.name);
  }

}
