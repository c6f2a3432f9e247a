/*
 * Wires an activation client together. One RSA signer built from the configured keys is shared by
 * the request interceptor and the response matcher. The Retrofit proxy is wrapped in
 * LicenseServerApi, and that is wrapped in ErrorHandlingActivationClient, so callers see only
 * LicenseServerException or IOException.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.license.server.client.http.LicenseServerHttpClient;

public class ActivationClientFactory {

	public static ActivationClient create(ClientConfig config, ClientInfo activationData, ActivationUrl activationUrl) {
		Signer signer = SignerFactory.create(config.getPrivateKey(), config.getPublicKey());

		return createClient(
				ActivationClientBuilder.create2(activationUrl, signer, config, activationData),
				activationUrl, activationData, config, signer
		);
	}

	private static ActivationClient createClient(LicenseServerHttpClient httpClient, ActivationUrl activationUrl, ClientInfo activationData, ClientConfig config, Signer signer) {
		// The error-handling wrapper is outermost, so RetrofitErrors thrown by the inner API are
		// turned into IOExceptions before they reach callers.
		return new ErrorHandlingActivationClient(
				new LicenseServerApi(httpClient, config, activationData, MatcherFactory.createMatcher(signer)),
				activationUrl
		);
	}
}
