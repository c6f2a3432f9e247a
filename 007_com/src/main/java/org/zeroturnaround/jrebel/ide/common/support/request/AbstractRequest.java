/*
 * Base for the support-upload HTTP requests. Each subclass builds its request in its constructor,
 * and send() passes it to doSend, which runs it on a fresh client and reads the body into a
 * ConsumedHttpResponse. Shared helpers sign JSON bodies with HMAC-style headers and choose between
 * production and staging endpoints and buckets from configuration flags.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public abstract class AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractRequest.class);

	/**
	 * Production base URL, which the rebel.support.url system property can override. getUrl joins
	 * it to the API path and bucket without adding any separator, so the base must carry its own
	 * trailing slash.
	 */
	private static final String ZT_API_URL = System.getProperty("rebel.support.url", "https://api.support-backend.example/");

	private static final String ZT_DEV_API_URL = "https://api-staging.support-backend.example/";

	private static final String SUPPORT_BUCKET = "jr-support-tickets";

	private static final String SUPPORT_DEV_BUCKET = "jr-support-tickets-test";

	private static final AtomicBoolean IS_TEST = new AtomicBoolean(false);

	private static final int REQUEST_TIMEOUT = 30 * 1000;

	protected final SupportDataSender.IDE ide;

	protected AbstractRequest(@NotNull SupportDataSender.IDE ide) {
		this.ide = ide;
	}

	@NotNull
	protected abstract ConsumedHttpResponse send() throws Exception;

	@NotNull
	ConsumedHttpResponse doSend(final HttpUriRequest request) throws Exception {
		log.debug("Creating HttpClient for {}", request.getUri());
		final HttpClient client = new HttpClientBuilder(REQUEST_TIMEOUT).build();
		final ClassicHttpResponse response = (ClassicHttpResponse) client.execute(request);

		return new ConsumedHttpResponse(response);
	}

	/**
	 * Sets a random request id, the IDE's client id, and a signature computed from that id, the
	 * serialized body, the client id and the key. The body must not change after this call,
	 * because the entity is serialized separately and must match the signed string.
	 */
	protected void setHmacAuth(@NotNull HttpUriRequest request, @NotNull JSONObject body) {
		final String uuid4 = UUID.randomUUID().toString();
		request.setHeader("Zt-Request-Id", uuid4);
		request.setHeader("Zt-Client-Id", ide.id);
		request.setHeader("Zt-Signature", SupportUtil.calculateSignature(uuid4, body.toJSONString(), ide.id, ide.key));
		request.setHeader("Content-Type", "application/json");
	}

	@NotNull
	protected String getUrl(final String api) {
		if (useTestStorage()) {
			return ZT_DEV_API_URL + api + SUPPORT_DEV_BUCKET;
		}
		return ZT_API_URL + api + SUPPORT_BUCKET;
	}

	@NotNull
	protected String getBucketRegion() {
		return "us-east-1";
	}

	/**
	 * Any one of the feature flag, the test-storage setting or IS_TEST is enough to switch both
	 * base URL and bucket to staging.
	 */
	private boolean useTestStorage() {
		return RebelConf.isFeatureFlagEnabled() || RebelConf.useTestStorage() || IS_TEST.get();
	}

	public static boolean isTest() {
		return IS_TEST.get();
	}
}
