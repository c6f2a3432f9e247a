/*
 * Runs the wrapped activator first and disables the license server configuration only if that
 * activation returns normally. A failure while disabling becomes an unexpected activation error
 * carrying the I/O message, and getType reports the wrapped activator's type.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.io.IOException;

/**
 * Decorator that disables License Server configuration
 */
public class LicenseServerDisablingActivator<T> implements Activator<T> {

	private final Activator<T> delegate;
	private final LicenseServerManager licenseServerConfig;
	
	public LicenseServerDisablingActivator(Activator<T> delegate, LicenseServerManager licenseServerConfig) {
		this.delegate = delegate;
		this.licenseServerConfig = licenseServerConfig;
	}

	@Override
	public void activate(T conf, DialogKind trial) throws ActivationException {
		// If the delegate throws, the license server configuration is left untouched.
		delegate.activate(conf, trial);
		
		try {
			licenseServerConfig.disableLicenseServer();
		} catch (IOException e) {
			throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, "Failed disabling License Server configuration: " + e.getMessage());
		}
	}

	@Override
	public ActivationMethod getType() {
		return delegate.getType();
	}
}
