/*
 * Fetches the latest nightly version and build timestamp from a JSON endpoint on a one-thread
 * executor, and caches the last answer. Each refresh call registers a listener, and concurrent
 * refreshes share one running request. When that request ends, every waiting listener gets
 * gotResponse or gotError and the list is cleared.
 */
package org.zeroturnaround.jrebel.client.nightly;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.BasicHttpClientResponseHandler;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.json.JSONObject;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

class NightlyLookup {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyLookup.class);

	private static final String NIGHTLY_ENDPOINT = RebelConf.getString("rebel.nightly.version_url", "https://update.vendor.example/jrebel/nightly-version.json");

	private final List<NightlyLookupListener> listeners;

	private final ExecutorService executor;
	/**
	 * Set by the refresh that starts a lookup and cleared by stopSuccess or stopError under the
	 * same lock as listeners. A refresh therefore either joins a lookup that will still notify it
	 * or starts a new one.
	 */
	private AtomicBoolean lookupRunning;

	/**
	 * Volatile because it is written on the lookup thread and read from the UI and download
	 * threads. It is null until a lookup succeeds, and again after any failure.
	 */
	private volatile NightlyDto lastResponse;

	// for testing purposes
	private static final String TEST_MODE_LATEST_NIGHTLY_VERSION = RebelConf.getString("rebel.ide.test.latestNightlyVersion", null);
	/**
	 * Both overrides must be set to take effect. They replace the server's values, but the
	 * endpoint is still queried and must answer validly.
	 */
	private static final String TEST_MODE_LATEST_NIGHTLY_TIMESTAMP = RebelConf.getString("rebel.ide.test.latestNightlyTimestamp", null);

	NightlyLookup() {
		this.listeners = new ArrayList<>();
		this.executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-lookup-%d");
		this.lookupRunning = new AtomicBoolean(false);
	}

	/**
	 * The task writes lastResponse before notifying, so listeners calling getLastResponse see the
	 * new value.
	 */
	synchronized void refresh(NightlyLookupListener listener) {
		listeners.add(listener);
		if (lookupRunning.compareAndSet(false, true)) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						NightlyDto dto = queryEndPointAndGetDto();
						lastResponse = dto;
						stopSuccess(dto);
					} catch (Exception e) {
						log.error(e);
						lastResponse = null;
						stopError();
					}
				}
			});
		} else {
			log.debug("Not starting another lookup, using existing running process");
		}
	}

	/**
	 * If a listener throws, the listeners after it are skipped, but finally still resets the flag
	 * and empties the list. The exception then reaches the task's catch, which nulls lastResponse
	 * and calls stopError on the now empty list.
	 */
	private synchronized void stopSuccess(NightlyDto dto) {
		try {
			for (NightlyLookupListener listener : listeners) {
				listener.gotResponse(dto);
			}
		} finally {
			lookupRunning.set(false);
			listeners.clear();
		}
	}

	private synchronized void stopError() {
		try {
			for (NightlyLookupListener listener : listeners) {
				listener.gotError();
			}
		} finally {
			lookupRunning.set(false);
			listeners.clear();
		}
	}

	NightlyDto queryEndPointAndGetDto() throws Exception {
		String nightlyResponse = getNightlyResponse();
		NightlyDto dto = toDto(nightlyResponse);
		log.debug("Server responded with dto: {}", dto);
		return dto;
	}

	String getNightlyResponse() throws Exception {
		try (CloseableHttpClient client = new HttpClientBuilder().build()) {
			HttpGet request = new HttpGet(NIGHTLY_ENDPOINT);
			log.debug("Querying url {}", request.getPath());
			// Non-200 answers become an IllegalStateException, which refresh handles like any
			// other failure.
			return client.execute(request, new BasicHttpClientResponseHandler() {
				@Override
				public String handleResponse(ClassicHttpResponse response) throws IOException {
					int statusCode = response.getCode();
					log.debug("Got status code {}", statusCode);
					String responseString = super.handleResponse(response);
					log.trace("Got response body:\n{}", responseString);
					if (statusCode == HttpStatus.SC_OK) {
						return responseString;
					} else {
						throw new IllegalStateException("Invalid response: " + responseString);
					}
				}
			});
		}
	}

	/**
	 * Both fields must be strings: a missing key makes JSONObject.get throw, and a non-string
	 * value fails the cast. The timestamp must be one directory name, because
	 * NightlyDownloadManager uses it as a cache folder name.
	 */
	private NightlyDto toDto(String nightlyResponse) {
		JSONObject object = new JSONObject(nightlyResponse);
		String version = (String) object.get("version");
		String timestamp = (String) object.get("timestamp");
		if (TEST_MODE_LATEST_NIGHTLY_VERSION != null && TEST_MODE_LATEST_NIGHTLY_TIMESTAMP != null) {
			log.info("using overridden nighty version and timestamp. {} and {}", TEST_MODE_LATEST_NIGHTLY_VERSION, TEST_MODE_LATEST_NIGHTLY_TIMESTAMP);
			version = TEST_MODE_LATEST_NIGHTLY_VERSION;
			timestamp = TEST_MODE_LATEST_NIGHTLY_TIMESTAMP;
		}
		if (version == null || timestamp == null || !isSingleDirectoryName(timestamp)) {
			throw new IllegalStateException("Invalid response: " + nightlyResponse);
		} else {
			Version nightlyVersion = new Version(version);
			return new NightlyDto(nightlyVersion, timestamp);
		}
	}

	/**
	 * For example, "", "..", "a/b" and "a\b" are all rejected; the final File check catches any
	 * remaining form that the platform would split into a path.
	 */
	private static boolean isSingleDirectoryName(String name) {
		return !name.isEmpty()
				&& !".".equals(name)
				&& !"..".equals(name)
				&& name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	NightlyDto getLastResponse() {
		return this.lastResponse;
	}

	/**
	 * Interrupts a running lookup; lastResponse keeps its current value.
	 */
	public void stop() {
		executor.shutdownNow();
	}
}
