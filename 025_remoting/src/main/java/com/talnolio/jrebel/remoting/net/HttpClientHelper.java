/*
 * Wraps an Apache HttpClient configured from a RemoteServerConfiguration to send POST requests to
 * the remote server and wrap the replies in RemotingResponse. makePostRequest builds the request
 * with optional basic authentication and runs it through getResponse, which retries protocol
 * failures. A response handler maps 401 and 407 to RemotingException and follows same-host
 * redirects by recursing with a lower limit. The url field is shared state: a followed redirect
 * replaces it, so later requests through the same instance go to the new address. toByteArray is a
 * standalone helper for reading a response entity.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.requests.RemotingResponse;
import com.talnolio.jrebel.remoting.util.Base64Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.ByteArrayBuffer;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper {
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);
	private URI url;
	private String username;
	private String password;
	private CloseableHttpClient client;
	private PasswordBasedSecurityHelper encryptionKey;

	public HttpClientHelper(RemoteServerConfiguration config, PasswordBasedSecurityHelper encryptionKey) {
		super();
		this.url = config.getUrl();
		// Credentials are kept only when basic authentication is enabled; a null username later
		// suppresses the Authorization header.
		this.username = config.isUseHttpBasicAuthentication() ? config.getHttpBasicAuthenticationUser() : null;
		this.password = config.isUseHttpBasicAuthentication() ? config.getHttpBasicAuthenticationPassword() : null;
		// A configured timeout of 0 means unset and falls back to 10000.
		int timeout = config.getTimeout() != 0 ? config.getTimeout() : 10000;
		// Certificate checks stay on unless rebel.disable_https_certificate_validation is set to
		// true.
		boolean disableHttpsCertificateValidation = RebelConf.getBooleanOrDefault("rebel.disable_https_certificate_validation", false);
		final boolean checkHttpsCerts = !disableHttpsCertificateValidation;
		log.trace("checkHttpsCerts " + checkHttpsCerts);
    HttpClientBuilder clientBuilder = new HttpClientBuilder(timeout, checkHttpsCerts);
		this.client = clientBuilder.build();
		this.encryptionKey = encryptionKey;
		log.debug("Creating HTTP Client for {} with proxy settings: {}", url);
	}

	public RemotingResponse makePostRequest(Map<String, String> headers, byte[] entity) throws IOException {
		// The public entry point allows up to three redirects.
		return makePostRequest(headers, entity, 3);
	}

	public void close() {
		log.debug("Closing HTTP Client for {}", url);
		try {
			client.close();
		} catch (Exception e) {
			log.error("Error closing Http client for " + url, e);
		}
	}

	@NotNull
	private RemotingResponse makePostRequest(Map<String, String> headers, byte[] entity, final int redirectCountLimit) throws IOException {
		consoleLog.debug("Opening connection to {}", url);
		final HttpPost post = createHttpRequest(headers, entity);
		RemotingResponse response = getResponse(post, new HttpClientResponseHandler<RemotingResponse>() {
			@Override public RemotingResponse handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
				consoleLog.debug("Response headers: {}", Arrays.toString(response.getHeaders()));
				int respCode = response.getCode();
				// Status codes are only inspected when the response carries a reason phrase;
				// otherwise the response is wrapped as is.
				if (response.getReasonPhrase() != null) {
					if (respCode != HttpURLConnection.HTTP_OK) {
						consoleLog.debug("Response code: " + respCode);
					}
					if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
					} else if (respCode == HttpURLConnection.HTTP_PROXY_AUTH) {
						throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
					} else if (respCode >= 300 && respCode < 400) {
						// Each followed redirect recurses with the limit reduced by one, so at
						// most three hops are made from the public method; once the limit reaches
						// 0, the 3xx response itself is returned.
						if (redirectCountLimit > 0) {
							String location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
							if (location != null) {
								try {
									// A relative Location is resolved against the current url; a
									// malformed one raises IllegalArgumentException and the
									// redirect is skipped.
									URI target = url.resolve(location);
									if (isSameHostRedirect(url, target)) {
										// Updating the field before recursing is what makes the
										// recursive call and createHttpRequest target the new
										// address.
										url = target;
										return makePostRequest(headers, entity, redirectCountLimit - 1);
									}
									consoleLog.info("Not following redirect to " + location + " - different host or insecure scheme");
								} catch (IllegalArgumentException e) {
									consoleLog.info("Not following redirect to " + location + " - " + e.toString());
								}
							}
						} else {
							consoleLog.info("Not following redirect, limit exceeded.");
						}
					}
				}
				// This is reached for 2xx responses, unfollowed 3xx responses and other codes
				// alike; the caller inspects the wrapped response.
				return new RemotingResponse(response, encryptionKey);
			}
		});
		return response;

	}

	private static boolean isSameHostRedirect(URI from, URI to) {
		// Only redirects to the same host name (case ignored) qualify, and an https origin may not
		// move to a non-https scheme; http to https is allowed.
		if (to.getHost() == null || !to.getHost().equalsIgnoreCase(from.getHost())) {
			return false;
		}
		return !("https".equalsIgnoreCase(from.getScheme()) && !"https".equalsIgnoreCase(to.getScheme()));
	}

	private RemotingResponse getResponse(HttpPost request, HttpClientResponseHandler<RemotingResponse> responseHandler) throws IOException {
		// Up to three attempts are made, with a 500 ms pause between them; only
		// ClientProtocolException is retried, and other IOExceptions propagate at once.
		int retries = 3;
		int currentTry = 0;
		ClientProtocolException lastException = null;
		try {
			while (retries > currentTry){
        currentTry++;
        try {
          return client.execute(request, responseHandler);
        } catch (ClientProtocolException e) {
          lastException = e;
          if (currentTry != retries)
            try {
              Thread.sleep(500);
            } catch (InterruptedException e1) {
              // Interruption restores the flag and stops retrying, so the last protocol exception
              // is thrown.
              Thread.currentThread().interrupt();
              break;
            }
        }
      }
      assert lastException != null;
      throw lastException;
		}finally {
		  // After the decrement, currentTry equals the number of failed attempts when a later try
		  // succeeded; for example, success on the second try reports 1.
		  currentTry--;
      if (currentTry > 0) {
        consoleLog.debug("Detected unstable connection to the server, count of failed requests is {}", currentTry);
      }
		}
	}

	@NotNull
	private HttpPost createHttpRequest(Map<String, String> headers, byte[] entity) {
		final HttpPost post = new HttpPost(url);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			post.setHeader(header.getKey(), header.getValue());
		}
		if (entity != null) {
			post.setEntity(new ByteArrayEntity(entity, ContentType.DEFAULT_BINARY));
		} else {
			// A null body still sends an empty entity.
			post.setEntity(new StringEntity(""));
		}
		// This header is set after the caller's headers, so it replaces any Authorization header
		// passed in.
		if (username != null && username.trim().length() > 0) {
			consoleLog.debug("Using username and password: " + username);
			post.setHeader("Authorization", "Basic " + Base64Util.encode(username + ":" + password));
		}
		return post;
	}

	/**
	 * Reads the whole entity content into a byte array and closes the entity.
	 */
	public static byte[] toByteArray(final HttpEntity entity) throws IOException {
		final InputStream inputStream = entity.getContent();
		if (inputStream == null) {
			return new byte[0];
		}

		ByteArrayBuffer byteArrayBuffer = null;
		try {
			// A content length above Integer.MAX_VALUE cannot be buffered; the finally block still
			// closes the stream and the entity.
			if (entity.getContentLength() > Integer.MAX_VALUE) {
				throw new IOException("HTTP entity too large to be buffered in memory");
			}
			final int initialSize = (int) entity.getContentLength();
			// An unknown length of -1 starts the buffer at 4096 bytes instead.
			byteArrayBuffer = new ByteArrayBuffer(initialSize < 0 ? 4096 : initialSize);

			final byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				byteArrayBuffer.append(buffer, 0, len);
			}
		} catch (ConnectionClosedException e) {
			// A connection closed mid-read is logged, and the bytes read so far are returned.
			consoleLog.info("Something closed the connection: " + e.getMessage());
		} finally {
			// Close errors are ignored so they cannot hide the read result.
			try {
				inputStream.close();
			} catch (final Exception ignore) {
			}
			try {
				entity.close();
			} catch (final Exception ignore) {
			}
		}
		return byteArrayBuffer != null ? byteArrayBuffer.toByteArray() : new byte[0];
	}

}
