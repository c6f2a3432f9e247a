/*
 * Configuration an activation client reads: product and version labels sent with each request,
 * Base64 RSA keys for the signer, retry settings, and connection and read timeouts.
 */
package com.talnolio.jrebel.android.studio;

public interface ClientConfig {

	String getProduct();

	String getRebelVersion();

	String getPublicKey();

	String getPrivateKey();

	int getMaxRetries();

	int getRetryDelay();

	int getConnectTimeout();

	int getReadTimeout();
}
