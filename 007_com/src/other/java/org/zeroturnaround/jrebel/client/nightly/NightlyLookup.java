/*
 * Fetches the published nightly version as JSON, turns its version and timestamp into a NightlyDto
 * and keeps the latest result for readers on other threads. refresh registers a listener and
 * starts a request on a single worker thread only when none is running; listeners added meanwhile
 * wait for the same result. When the request ends, each registered listener gets gotResponse or
 * gotError, then the list is cleared and the running flag reset under the same lock.
 */
package org.zeroturnaround.jrebel.client.nightly;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Util to look up the latest nightly version. Requests made while a lookup
 * is running share that lookup's result.
 */
class NightlyLookup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyLookup.class);

  private static final String NIGHTLY_ENDPOINT = "https://updates.example/jrebel/nightly-version.json";

  /**
   * Guarded by this object's lock; holds listeners for the current request only.
   */
  private final List<NightlyLookupListener> listeners = new ArrayList<>();
  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-lookup-%d");

  private AtomicBoolean lookupRunning = new AtomicBoolean(false);

  /**
   * Volatile so UI and download threads see the value written by the lookup thread; null until a
   * success and again after any failure.
   */
  private volatile NightlyDto lastResponse;

  /**
   * Refresh data and notify listener.
   */
  synchronized void refresh(@NotNull NightlyLookupListener listener) {
    listeners.add(listener);
    if (lookupRunning.compareAndSet(false, true)) {
      executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            NightlyDto dto = queryEndPointAndGetDto();
            // Stored before notifying, so a listener reading getLastResponse in its callback sees
            // this result.
            lastResponse = dto;
            stopSuccess(dto);
          } catch(Exception e) {
            log.error(e);
            // A failed lookup clears the earlier result, so callers treat build info as
            // unavailable.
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
   * Shares the lock with refresh: a refresh arriving during notification waits, then finds the
   * flag reset and the list empty and starts a new request. If a listener throws, finally still
   * resets state; the exception reaches run's catch, which nulls lastResponse and calls stopError
   * on the emptied list.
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
    HttpClient client = new HttpClientBuilder().build();
    try {
      return makeGetRequest(client, NIGHTLY_ENDPOINT);
    }
    finally {
      if (client instanceof Closeable) {
        IOUtils.closeQuietly((Closeable) client);
      }
    }
  }

  private String makeGetRequest(HttpClient client, String url) throws Exception {
    HttpGet request = new HttpGet(url);
    log.debug("Querying url {}", url);
    ClassicHttpResponse response = (ClassicHttpResponse) client.execute(request);
    int statusCode = response.getCode();
    log.debug("Got status code {}", statusCode);
    // The body is read before the status check so a non-200 reply's body goes into the exception
    // message.
    String responseString = EntityUtils.toString(response.getEntity());
    log.trace("Got response body:\n{}", responseString);
    if (statusCode == 200) {
      return responseString;
    }
    throw new IllegalStateException("Invalid response: " + responseString);
  }

  private NightlyDto toDto(String nightlyResponse) throws ParseException {
    // Both fields must be JSON strings; a missing one throws IllegalStateException and a
    // non-string value fails the cast.
    JSONObject object = (JSONObject) new JSONParser().parse(nightlyResponse);
    String version = (String) object.get("version");
    String timestamp = (String) object.get("timestamp");
    if (version == null || timestamp == null) {
      throw new IllegalStateException("Invalid response: " + nightlyResponse);
    }
    Version nightlyVersion = new Version(version);
    return new NightlyDto(nightlyVersion, timestamp);
  }

  /**
   * Return the last response, or null if no valid response has been returned.
   */
  @Nullable
  NightlyDto getLastResponse() {
    return lastResponse;
  }
}
