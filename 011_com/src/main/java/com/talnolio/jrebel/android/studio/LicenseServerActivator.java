/*
 * Activates against a license server. It builds a client identity from the group URL, the
 * configured user email and the OS user name, then asks LicenseServerManager to reactivate with
 * the configured retry limit. Each failure kind is turned into an ActivationException; the dialog
 * kind argument is not used.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;
import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;
import java.net.MalformedURLException;

public class LicenseServerActivator implements Activator<LicenseServerConf> {
	
	private final ClientConfig settings;
	private final LicenseServerManager licenseServer;
	private final String groupUrl;
	
	public LicenseServerActivator(ClientConfig settings, LicenseServerManager licenseServer, String groupUrl) {
		this.settings = settings;
		this.licenseServer = licenseServer;
		this.groupUrl = groupUrl;
	}

	@Override
	public void activate(LicenseServerConf conf, DialogKind trial) throws ActivationException {
		ClientInfo request = new ClientInfo(groupUrl, conf.getUserEmail(), System.getProperty("user.name"));
		ActivationClient client = LicenseServerManager.createClient(conf, request, settings);

		try {
			licenseServer.reactivate(conf, client, settings.getMaxRetries());
		} catch (MalformedURLException e) {
			throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, "Activation failed: Invalid Group URL.");
		} catch (IOException e) {
			throw new ActivationException(e);
		} catch (LicenseServerException e) {
			// Server-side failures surface their own error message; I/O failures keep the original
			// exception as the cause.
			throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, "Activation failed: " + e.getErrorMessage());
		}
	}

	@Override
	public ActivationMethod getType() {
		return ActivationMethod.LICENSESERVER;
	}
}
