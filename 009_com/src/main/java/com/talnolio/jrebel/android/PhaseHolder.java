/*
 * Gives read access to a current ReloadPhase.
 */
package com.talnolio.jrebel.android;

public interface PhaseHolder {
	public ReloadPhase getPhase();
}
