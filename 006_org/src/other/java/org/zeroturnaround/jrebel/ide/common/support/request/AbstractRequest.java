/*
 * Base for signed HTTP calls to the support API: subclasses build a request, sign it with
 * setHmacAuth and pass it to doSend, which runs it on a freshly built client and wraps the
 * response. getUrl chooses between production and test endpoints and buckets, switching to test
 * whenever a feature flag, the test-storage setting or the static test flag is on. The IDE passed
 * in supplies the client id and key used for signing.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpRequestBase;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public abstract class AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractRequest.class);
	
	private static final String ZT_API_URL = "https://api.talnolio.com/";
    private static final String ZT_DEV_API_URL = "https://api-staging.talnolio.com/";
    private static final String SUPPORT_BUCKET = "jr-support-tickets";
    private static final String SUPPORT_DEV_BUCKET = "jr-support-tickets-test";
    
    private static final AtomicBoolean IS_TEST = new AtomicBoolean(false);
    
    protected final SupportDataSender.IDE ide;

    protected AbstractRequest(@NotNull SupportDataSender.IDE ide) {
        this.ide = ide;
    }
    
    protected abstract @NotNull ConsumedHttpResponse send() throws IOException;
    
    @NotNull
    ConsumedHttpResponse doSend(HttpUriRequest request) throws IOException {
    	// A new client is built for every call; the URL is only used for the debug log.
    	HttpClient client = createHttpClient(request.getURI().toURL());
	    HttpResponse response = client.execute(request);
	    return new ConsumedHttpResponse(response);
    }
    
    protected void setHmacAuth(@NotNull HttpRequestBase request, @NotNull JSONObject body) {
        // A fresh request id per call, so two requests with the same body still carry different
        // signatures.
        String uuid4 = UUID.randomUUID().toString();
        request.setHeader("Zt-Request-Id", uuid4);
        request.setHeader("Zt-Client-Id", ide.id);
        // The signature covers the exact serialized body, so the body must be complete before this
        // call and sent unchanged afterwards, or the signature no longer matches what is sent.
        request.setHeader("Zt-Signature", SupportUtil.calculateSignature(uuid4, body.toJSONString(), ide.id, ide.key));
        request.setHeader("Content-Type", "application/json");
    }
    
    protected @NotNull String getUrl(String api) {
        if (useTestStorage()) {
            // Endpoint and bucket switch together, so a test request never targets the production
            // bucket; the result is base, then the api path, then the bucket name.
            return ZT_DEV_API_URL + api + SUPPORT_DEV_BUCKET;
        }
        return ZT_API_URL + api + SUPPORT_BUCKET;
    }

    protected @NotNull String getBucketRegion() {
        return "us-east-1";
    }
    
    private @NotNull HttpClient createHttpClient(URL url) {
      log.debug("Creating HttpClient for {}", url);
      return new HttpClientBuilder().build();
    }
    
    private boolean useTestStorage() {
        return RebelConf.isFeatureFlagEnabled() || RebelConf.useTestStorage() || AbstractRequest.IS_TEST.get();
    }
    
    public static boolean isTest() {
    	return IS_TEST.get();
    }
    
}
