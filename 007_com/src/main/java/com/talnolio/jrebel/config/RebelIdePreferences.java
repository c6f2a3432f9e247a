/*
 * Exposes the IDE-level plugin preferences as typed getters and setters over a HashStructure that
 * is found or created under DATA_KEY in a given PropertyStorage. Each getter supplies a default
 * when its entry is absent: an empty jar path, true for both flags, and GRIFFIN for the agent
 * selection. Setters write straight into the wrapped structure. The agent selection is stored as
 * the enum's string value rather than the constant's name.
 */
package com.talnolio.jrebel.config;

import oracle.ide.extension.RegisteredByExtension;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelIdePreferences extends HashStructureAdapter {

	/**
	 * Key under which the PropertyStorage holds this preference structure; getInstance always
	 * looks the structure up by this key.
	 */
	private static final String DATA_KEY = "com.talnolio.jrebel.config.RebelIdePreferences";
	private static final String JREBEL_JAR_PATH = "JREBEL_JAR_PATH";
	private static final String JREBEL_ENABLED = "JREBEL_ENABLED";
	private static final String AGENT_SELECTION = "JREBEL_AGENT_SELECTION";
	private static final String ENABLE_DEBUGGER_SUPPORT = "ENABLE_DEBUGGER_SUPPORT";

	/**
	 * Each constant carries the string that is persisted, so renaming a constant is harmless but
	 * changing its string breaks reading stored preferences.
	 */
	public enum AgentSelection {
		GRIFFIN("embeddedJRebel"), LEGACY("embeddedLegacy"), OTHER("other");

		final String name;

		AgentSelection(String name) {
			this.name = name;
		}

		/**
		 * Linear search over the three values; a stored string that matches none of them throws,
		 * so getAgentSelection fails on it instead of falling back to a default.
		 */
		private static AgentSelection toSelection(String name) {
			for (AgentSelection entry : AgentSelection.values()) {
				if (entry.name.equals(name)) {
					return entry;
				}
			}
			throw new IllegalArgumentException("Unknown agent selection " + name);
		}
	}

	private RebelIdePreferences(HashStructure hs) {
		super(hs);
	}


	public static RebelIdePreferences getInstance(PropertyStorage ps) {
		return new RebelIdePreferences(findOrCreate(ps, DATA_KEY));
	}

	public String getExternalJRebelJarPath() {
		return getHashStructure().getString(JREBEL_JAR_PATH, "");
	}

	public void setExternalJRebelJarPath(String jrebelJarPath) {
		getHashStructure().putString(JREBEL_JAR_PATH, jrebelJarPath);
	}

	public boolean isJrebelEnabled() {
		return getHashStructure().getBoolean(JREBEL_ENABLED, true);
	}

	public void setJrebelEnabled(boolean jrebelEnabled) {
		getHashStructure().putBoolean(JREBEL_ENABLED, jrebelEnabled);
	}
	
	public boolean isEnableDebuggerSupport() {
		return getHashStructure().getBoolean(ENABLE_DEBUGGER_SUPPORT, true);
	}

	public void setEnableDebuggerSupport(boolean isEnableDebuggerSupport) {
		getHashStructure().putBoolean(ENABLE_DEBUGGER_SUPPORT, isEnableDebuggerSupport);
	}

	public AgentSelection getAgentSelection() {
		// With no stored entry the default "embeddedJRebel" is looked up, which resolves to
		// GRIFFIN.
		String selectionName = getHashStructure().getString(AGENT_SELECTION, AgentSelection.GRIFFIN.name);
		return AgentSelection.toSelection(selectionName);
	}

	public void setAgentSelection(AgentSelection selection) {
		// A null selection throws NullPointerException here when its field is read.
		getHashStructure().putString(AGENT_SELECTION, selection.name);
	}

}
