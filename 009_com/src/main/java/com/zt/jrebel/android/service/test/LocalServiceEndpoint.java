/*
 * Answers ServiceEndpoint calls by forwarding them to the agent over the AgentClient delivered
 * through onBuild. Until onBuild has run, both methods throw IllegalStateException. runTests
 * fetches the "test" resource and saves the response body to the given local path. eval posts the
 * script input as JSON and decodes the reply into ScriptOutput. On an IOException, each method
 * first calls the error monitor's check() and then rethrows the same exception.
 */
package com.zt.jrebel.android.service.test;

import com.talnolio.jrebel.android.AgentClient;
import com.talnolio.jrebel.android.AgentErrorMonitor;
import com.talnolio.jrebel.android.ApiRequest;
import com.talnolio.jrebel.android.HttpApiClient;
import com.talnolio.jrebel.android.JsonCodec;
import com.talnolio.jrebel.android.NoOpListener;
import com.zt.jrebel.android.service.test.sdk.endpoint.ScriptInput;
import com.zt.jrebel.android.service.test.sdk.endpoint.ScriptOutput;
import com.zt.jrebel.android.service.test.sdk.endpoint.ServiceEndpoint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.http.Body;

public class LocalServiceEndpoint extends NoOpListener implements ServiceEndpoint {
  private static final Logger log = LoggerFactory.getLogger(LocalServiceEndpoint.class);

  private final AgentErrorMonitor shutdownHook;

  /**
   * Volatile because onBuild may run on a different thread from the endpoint calls that read it.
   */
  private volatile AgentClient connection;

  public LocalServiceEndpoint(AgentErrorMonitor shutdownHook) {
    this.shutdownHook = shutdownHook;
  }

  @Override
  public final void onBuild(AgentClient connection) {
    this.connection = connection;
  }

  @Override
  public Void runTests(String localTestsZipPath) throws IOException, InterruptedException {
    log.debug("runTests {}", localTestsZipPath);

    // Read once into a local so the null check and the request use the same connection even if
    // onBuild replaces it meanwhile.
    final AgentClient connection = this.connection;
    if (connection == null) {
      throw new IllegalStateException("Service is not ready to run the tests.");
    }
    try {
      // waits up to 600 seconds
      final ApiRequest request = connection.getApiClient().get("test", null).setTimeout(10 * 60 * 1000);
      final Path testsZip = Paths.get(localTestsZipPath);
      // execute() may throw it undeclared.
      if (false) {
        throw (IOException) null;
      }
      // The handler writes the downloaded body into testsZip; the request's own URI is passed
      // along with it.
      request.execute(new ApiRequest.FileDownloadHandler(request.request.getURI(), testsZip));
    }
    catch (IOException e) {
      // Runs the monitor's check before the I/O error propagates to the caller.
      shutdownHook.check();
      throw e;
    }
    return null;
  }

  @Override
  public ScriptOutput eval(@Body ScriptInput input) throws UnsupportedEncodingException, InterruptedException {
    log.debug("invoke {}", input.script);

    final AgentClient connection = this.connection;
    if (connection == null) {
      throw new IllegalStateException("Service is not ready to evaluate a script.");
    }

    final String output;
    try {
      final HttpApiClient apiClient = connection.getApiClient();
      final String json = JsonCodec.toJson(input);
      // A PUT to the "eval" path, with the JSON in the body, replaces the GET used for tests.
      final HttpPut put = new HttpPut(apiClient.buildUri("eval", null));
      put.setEntity(new StringEntity(json));
      output = new ApiRequest(apiClient.httpClient, put).readString();
    }
    catch (IOException e) {
      shutdownHook.check();
      throw e;
    }

    // Decoding happens outside the try, so a malformed reply does not trigger the monitor's check.
    return JsonCodec.fromJson(output, ScriptOutput.class);
  }
}
