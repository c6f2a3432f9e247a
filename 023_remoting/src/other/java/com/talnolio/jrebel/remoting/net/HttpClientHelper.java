/*
 * Sends HTTP POST requests with optional Basic authentication to a fixed URL, optionally through a
 * proxy, and retries failed attempts. Clients are built lazily and cached in a static map keyed by
 * proxy settings, with a null key for direct connections, so helpers with equal settings share one
 * client and its connection pool. makePostRequest adds the caller's headers, an optional body and
 * an Authorization header, then runs a retry loop. On a certificate failure that loop can switch
 * an HTTPS proxy to HTTP, and it returns the response or rethrows the last failure.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * <p>
 * Helper for making HTTP requests. Central point for setting up proxies, client
 * configuration, logging response codes etc.
 * </p>
 */
public class HttpClientHelper {

	private URL url;
	private Logger log;

	private ProxySettings proxySettings;
	private String username;
	private String password;

	/**
	 * For performance reasons we should reuse HttpClient instance. Multiple
	 * instances are required because we can have different proxies.
	 */
	private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

	/**
	 * Synchronized so concurrent callers with the same settings build only one client; the lookup
	 * relies on ProxySettings equality and hashing.
	 */
	private static synchronized HttpClient getClient(ProxySettings settings) {
		if (!clients.containsKey(settings)) {
			initClient(settings);
		}

		return clients.get(settings);
	}

	/**
	 * Puts a client straight into the cache, so later getClient calls for these settings return it
	 * and initClient does not run for them.
	 */
	public static void setDummyClient(HttpClient dummyClient, ProxySettings settings) {
		clients.put(settings, dummyClient);
	}

	private static void initClient(ProxySettings settings) {
		try // we wrap the code because we don't want to throw a checked
		{ // exception, rather a RemotingException

			SchemeRegistry registry = new SchemeRegistry();
			Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
			registry.register(http);

			TrustStrategy trustStrategy = new TrustStrategy() {
				public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					return false; // defer to the default trust managers
				}
			};

			// Hostnames are checked with the library's browser-compatible verifier; since the
			// strategy never trusts a chain itself, certificate trust falls to the default
			// managers.
			SSLSocketFactory factory = new SSLSocketFactory(trustStrategy, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			Scheme https = new Scheme("https", 443, factory);
			registry.register(https);

			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
			// Up to 1000 pooled connections overall and per route, shared by every request that
			// uses this cached client.
			mgr.setMaxTotal(1000);
			mgr.setDefaultMaxPerRoute(1000);

			// Copies the parameters of a freshly built default client so the pooled client starts
			// with the library defaults.
			DefaultHttpClient client = new DefaultHttpClient(mgr, new DefaultHttpClient().getParams());
			if (settings != null)
				setProxy(client, settings.getHost(), settings.getPort(), settings.getSchema(), settings.getUser(), settings.getPass());

			clients.put(settings, client);
		}
		catch (Exception e) {
			throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
		}
	}

	private static void setProxy(DefaultHttpClient client, String host, int port, String scheme, String username, String password) {
		HttpHost proxy = new HttpHost(host, port, scheme);
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		// Credentials are scoped to the proxy host and port; with a null username the proxy is set
		// without authentication.
		if (username != null) {
			client.getCredentialsProvider().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
		}
	}

	public HttpClientHelper(URL url, String username, String password, ProxySettings proxy, Logger log) {
		this.url = url;
		this.log = log;
		this.username = username;
		this.password = password;
		this.proxySettings = proxy;
	}

	public HttpResponse makePostRequest(final Map<String, String> headers) throws IOException {
		return makePostRequest(headers, null);
	}

	public HttpResponse makePostRequest(final Map<String, String> headers, final byte[] content) throws IOException {

		log.debug("Opening connection to " + url);
		if (proxySettings != null) {
			log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());
			if (proxySettings.requiresAuth()) {
				log.debug("Logging in to proxy server with username " + proxySettings.getUser());
			}
		}

		HttpPost request = null;

		try {
			request = new HttpPost(url.toURI());
		}
		catch (URISyntaxException e) {
			throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
		}
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			request.setHeader(entry.getKey(), entry.getValue());
		}

		if (content != null) {
			ByteArrayEntity entity = new ByteArrayEntity(content);
			request.setEntity(entity);
		}

		// A null, empty or whitespace-only username sends no Authorization header; otherwise
		// username:password is Base64-encoded after the Basic scheme name.
		if (username != null && username.trim().length() > 0) {
			log.debug("Using username and password: " + username);

			String base64key = IoUtil.encodeBase64(username + ":" + password);
			String authMethod = "Basic"; // RFC 2617

			request.setHeader("Authorization", authMethod + " " + base64key);
		}

		HttpClient client = getClient(proxySettings);

		int attemptNumber = 4;
		HttpResponse response = null;
		IOException lastRequestException = null;
		boolean proxyIsAlreadySet = false;
		boolean requestProcessedWithoutExceptions = false;
		int failedRequestCounter = 0;
		// At most four attempts; IOExceptions other than the two caught below leave the method at
		// once.
		while (attemptNumber > 0 && !requestProcessedWithoutExceptions) {

			attemptNumber--;// decreasing attempt number for telling about attempts amount if exception occurs
			try {
				// Raised before execute and lowered on success, so it ends as the number of failed
				// attempts; for example, two protocol failures and then a success leave 2, which
				// is logged below.
				failedRequestCounter++;// increase failed requests counter
				response = client.execute(request);
				failedRequestCounter--;
				requestProcessedWithoutExceptions = true;
				lastRequestException = null;// reset last failed request exception holder
			}
			catch (SSLPeerUnverifiedException e) {
				// postpone throwing SPUE, we might be able to bypass it by switching to HTTP
				if (!(client instanceof DefaultHttpClient) || proxySettings == null || !proxySettings.getSchema().equals("https")) {
					lastRequestException = e;
					continue;
				}
				lastRequestException = e;
				if (!proxyIsAlreadySet) {
					// Undoing both counters means the fallback attempt neither uses up one of the
					// four tries nor counts as a failure. setProxy changes the cached client, so
					// later requests with these settings also use the HTTP proxy; the flag limits
					// the switch to once per call.
					attemptNumber++;// to null impact of telling to
					// repeat request
					failedRequestCounter--;
					log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. "//
					    + "Falling back to HTTP proxy");
					setProxy((DefaultHttpClient) client, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
					proxyIsAlreadySet = true;
				}
			}
			catch (ClientProtocolException ex) {
				lastRequestException = ex;// remember previous exception for throwing
				// after
				// attempts amount decreased to zero value
				if (attemptNumber != 0) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						break;
					}
				}
			}
		}

		// throw exception that was reason of fails if such exception was happened
		if (lastRequestException != null) {
			throw lastRequestException;
		}

		if (failedRequestCounter > 0) {
			log.debug("Detected unstable connection to the server, count of failed requests is " + failedRequestCounter);
		}

		// Only a successful attempt clears lastRequestException, so response is non-null here.
		if (response.getStatusLine() != null) {
			log.debug("Response code: " + response.getStatusLine().getStatusCode());
		}

		log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

		return response;
	}
}
