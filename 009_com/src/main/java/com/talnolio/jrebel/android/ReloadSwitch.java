package com.talnolio.jrebel.android;

/**
 * Holds the global reload switch.
 */
public final class ReloadSwitch {

	/**
	 * volatile, so every thread sees the latest write.
	 */
	private static volatile boolean enabled = true;

	/**
	 * @return <code>true</code> if reload framework is enabled.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

}
