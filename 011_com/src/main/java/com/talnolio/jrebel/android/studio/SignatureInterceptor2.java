/*
 * Adds identifying query parameters to every outgoing license-server request, taken from the
 * config and the client info. It also adds a signed timestamp: the current UTC time in
 * milliseconds is joined with the GUID, signed with the signer, and sent Base64-encoded.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.RequestInterceptor;

class SignatureInterceptor2 implements RequestInterceptor {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String token;
	private final Signer signer;
	private final ClientInfo data;
	private final ClientConfig config;

	SignatureInterceptor2(Signer signer, String token, ClientConfig config, ClientInfo data) {
		this.token = token;
		this.signer = signer;
		this.config = config;
		this.data = data;
	}

	@Override
	public void intercept(RequestFacade request) {
		request.addQueryParam("product", config.getProduct());
		request.addQueryParam("rebelVersion", config.getRebelVersion());
		request.addQueryParam("guid", data.getGuid());
		request.addQueryParam("definedUserId", data.getDefinedUserId());
		request.addQueryParam("token", token);
		// The protocol version is fixed to 1.1 for every request.
		request.addQueryParam("clientProtocolVersion", "1.1");
		request.addQueryParam("username", data.getUsername());

		// Signature and client timestamp
		String clientTime = String.valueOf(DateTime.now(DateTimeZone.UTC).getMillis());
		request.addQueryParam("clientTime", clientTime);

		// Example: GUID "g1" at time 1000 gives the signed text "g1;1000". The GUID must be the
		// same one sent as the guid parameter above.
		String rawString = data.getGuid() + ";" + clientTime;
		request.addQueryParam("signature", CryptoUtils.encodeBase64(signer.sign(rawString.getBytes(UTF8))));
	}
}
