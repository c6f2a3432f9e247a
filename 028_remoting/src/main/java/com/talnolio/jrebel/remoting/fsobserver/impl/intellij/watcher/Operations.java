/*
 * Names the commands that can arrive with a watcher message; classes implementing the interface
 * use these constants unqualified.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

public interface Operations {

	String GIVEUP = "GIVEUP";
	String RESET = "RESET";
	String UNWATCHEABLE = "UNWATCHEABLE"; // unwatchable paths
	String REMAP = "REMAP"; // paths re-map (symlinks)

	String MESSAGE = "MESSAGE";

	String CREATE = "CREATE";
	String DELETE = "DELETE";
	String STATS = "STATS";
	String CHANGE = "CHANGE";
	String DIRTY = "DIRTY";
	String RECDIRTY = "RECDIRTY";
}
