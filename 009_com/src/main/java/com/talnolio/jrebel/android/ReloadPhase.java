package com.talnolio.jrebel.android;

/**
 * Describes stage of application class reload.
 */
public enum ReloadPhase {
	/** Classes are being instrumented */
	INSTRUMENTING,

	/** Instrumentation has been done */
	INSTRUMENTED,

	/** Classes are being reloaded */
	RELOADING,

	/** Classes have been reloaded */
	RELOADED;

	/**
	 * setPhase compares ordinals, so these constants must stay in reload order.
	 */
	public boolean isReloadingOrReloaded() {
		return this == RELOADING || this == RELOADED;
	}
}
