/*
 * Builds the Retrofit HTTP proxy for the license server. Every request goes to the endpoint taken
 * from the activation URL. A signing interceptor adds query parameters to each request, a shared
 * Gson converts bodies, and each connection gets the configured timeouts.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zt.license.server.client.http.LicenseServerHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

public class ActivationClientBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(ActivationClientBuilder.class);
	/**
	 * Shared by every client built here, so the LicenseType adapter factory is registered once for
	 * all of them.
	 */
	private static final Gson GSON = createGson();

	public static LicenseServerHttpClient create2(
			ActivationUrl activationUrl,
			Signer signer,
			final ClientConfig config,
			ClientInfo activationData) {

		// The interceptor runs before every call on the returned proxy, so each request carries a
		// fresh timestamp and signature.
		return new RestAdapter.Builder()
				.setEndpoint(activationUrl.getApiEndpoint())
				.setRequestInterceptor(new SignatureInterceptor2(signer, activationUrl.getToken(), config, activationData))
				.setLog(new RestAdapter.Log() {

					@Override
					public void log(String msg) {
						// Retrofit's BASIC log lines are routed to this class's logger at debug
						// level.
						getLogger().debug(msg);
					}
				})
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setConverter(new GsonConverter(GSON))
				.setClient(new Client.Provider() {

					@Override
					public Client get() {
						return new UrlConnectionClient() {

							@Override
							public HttpURLConnection openConnection(Request request) throws IOException {
								// Opens a plain connection and applies the configured values,
								// which HttpURLConnection reads as milliseconds; zero means wait
								// without limit.
								HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
								connection.setConnectTimeout(config.getConnectTimeout());
								connection.setReadTimeout(config.getReadTimeout());
								return connection;
							}
						};
					}
				})
				.build()
				.create(LicenseServerHttpClient.class);
	}

	static Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		// Lets LicenseType be read case-insensitively; the factory hands every other type to its
		// delegate.
		builder.registerTypeAdapterFactory(LicenseTypeAdapterFactory.createFactory());
		return builder.create();
	}

	static Logger getLogger() {
		return LOGGER;
	}
}
