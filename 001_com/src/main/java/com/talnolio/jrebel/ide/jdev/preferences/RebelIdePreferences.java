/*
 * Reads and writes the JRebel IDE settings as named entries in a PropertyStorageBackedStorage, and
 * each getter supplies its own default. getInstance first adapts a JDeveloper PropertyStorage, so
 * callers that hold only that type reach the same keys. The agent choice is kept as its name
 * string and turned back into an AgentSelection on read.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;

import oracle.javatools.data.PropertyStorage;

public class RebelIdePreferences {

  /**
   * These key strings are what the storage is indexed by, so renaming one makes values saved under
   * the old key unreachable.
   */
  private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
  private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
  private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
  private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";
  private static final String WHATS_NEW_SEEN_VERSION = "WHATS_NEW_SEEN_VERSION";

  private final PropertyStorageBackedStorage storage;

  public RebelIdePreferences(PropertyStorageBackedStorage storage) {
    this.storage = storage;
  }

  /**
   * Creates a new instance on every call; no instance is cached here.
   */
  public static RebelIdePreferences getInstance(PropertyStorage storage) {
    return new RebelIdePreferences(JDeveloperStorageAdapter.getIdePreferencesStorage(storage));
  }

  public String getExternalJRebelJarPath() {
    return this.storage.getStringOrSetDefault(JREBEL_JAR_PATH, "");
  }

  public void setExternalJRebelJarPath(String jrebelJarPath) {
    this.storage.setString(JREBEL_JAR_PATH, jrebelJarPath);
  }

  public boolean isJrebelEnabled() {
    return this.storage.getBooleanOrSetDefault(JREBEL_ENABLED, true);
  }

  public void setJrebelEnabled(boolean jrebelEnabled) {
    this.storage.setBoolean(JREBEL_ENABLED, jrebelEnabled);
  }

  public boolean isEnableDebuggerSupport() {
    return this.storage.getBooleanOrSetDefault(ENABLE_DEBUGGER_SUPPORT, true);
  }

  public void setEnableDebuggerSupport(boolean enableDebuggerSupport) {
    this.storage.setBoolean(ENABLE_DEBUGGER_SUPPORT, enableDebuggerSupport);
  }

  public AgentSelection getAgentSelection() {
    // A missing entry falls back to GRIFFIN's name field. The stored text is that field rather
    // than the enum's name(), so toSelection has to accept the same form that setAgentSelection
    // writes.
    String selectionName = this.storage.getStringOrSetDefault(AGENT_SELECTION, AgentSelection.GRIFFIN.name);
    return AgentSelection.toSelection(selectionName);
  }

  public void setAgentSelection(AgentSelection selection) {
    this.storage.setString(AGENT_SELECTION, selection.name);
  }

  public int getWhatsNewSeenVersion() {
    // Goes through an integer property with default 0, so a store that never recorded a version
    // reports 0.
    return this.storage.getIntegerProperty(WHATS_NEW_SEEN_VERSION, Integer.valueOf(0)).get();
  }

  public void setWhatsNewSeenVersion(int version) {
    this.storage.getIntegerProperty(WHATS_NEW_SEEN_VERSION, Integer.valueOf(0)).set(version);
  }
}
