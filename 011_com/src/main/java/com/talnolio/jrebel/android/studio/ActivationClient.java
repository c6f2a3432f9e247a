/*
 * Declares the three license-server operations an activation client offers: fetching an
 * activation, fetching one by numeric id, and releasing one by license code.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;

public interface ActivationClient {

	Activation getActivation() throws LicenseServerException, IOException;

	Activation getActivationById(int id) throws LicenseServerException, IOException;

	void releaseActivation(Long licenseCode) throws LicenseServerException, IOException;
}
