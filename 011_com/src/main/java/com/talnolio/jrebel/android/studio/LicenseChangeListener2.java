package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * Listens to the changes of a license for the client.
 *
 */
public interface LicenseChangeListener2 {
	/**
	 * Called when the license has changed.
	 * 
	 * @param original the original license information
	 * @param current the new license information
	 */
	public void onLicenseChange(LicenseWrapper original, LicenseWrapper current);
}
