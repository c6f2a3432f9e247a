package org.zeroturnaround.jrebel.intellij;

/**
 * Switches of the agent's fsnotify support.
 */
public class FSNotifyPlugin {

	/** In test mode the file watcher wakes a waiting test once it has handled the unwatchable paths. */
	public static final boolean TEST_MODE = Boolean.getBoolean("rebel.fsnotify.test_mode");
}
