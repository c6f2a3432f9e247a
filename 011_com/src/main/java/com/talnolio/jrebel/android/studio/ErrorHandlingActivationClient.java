/*
 * Decorates another ActivationClient so that Retrofit's unchecked RetrofitError never escapes.
 * Each call is delegated, and any RetrofitError is rethrown as an IOException that names the
 * server base URL when there was an HTTP status.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;
import java.net.MalformedURLException;

import retrofit.RetrofitError;

class ErrorHandlingActivationClient implements ActivationClient {

	private final ActivationClient delegate;
	private final ActivationUrl activationUrl;

	ErrorHandlingActivationClient(ActivationClient delegate, ActivationUrl activationUrl) {
		this.delegate = delegate;
		this.activationUrl = activationUrl;
	}

	@Override
	public Activation getActivation() throws LicenseServerException, IOException {
		try {
			return delegate.getActivation();
		} catch (RetrofitError e) {
			handleError(e);
			// handleError always throws, so this return is never reached and only satisfies the
			// compiler.
			return null;
		}
	}

	@Override
	public Activation getActivationById(int id) throws LicenseServerException, IOException {
		try {
			return delegate.getActivationById(id);
		} catch (RetrofitError e) {
			handleError(e);
			return null;
		}
	}

	@Override
	public void releaseActivation(Long licenseCode) throws LicenseServerException, IOException {
		try {
			delegate.releaseActivation(licenseCode);
		} catch (RetrofitError e) {
			handleError(e);
		}
	}

	private void handleError(RetrofitError error) throws IOException {
		// A malformed URL is rethrown as its original exception type, so callers can tell a
		// configuration problem from a network one.
		if (error.getCause() != null && error.getCause() instanceof MalformedURLException) {
			throw (MalformedURLException) error.getCause();
		} else if (error.getResponse() != null && error.getResponse().getStatus() != 200) {
			throw new IOException(String.format(
					"Failed to contact license server at %s. HTTP response status code was %s",
					activationUrl.getServerBaseUrl(),
					error.getResponse().getStatus()
			), error);
		}

		// Any other error is passed up
		throw new IOException(error.getMessage(), error);
	}
}
