package com.zt.jrebel.android.service.test.sdk.endpoint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import retrofit.http.Body;
import retrofit.http.PUT;

/**
 * Endpoint exposed by the service for local testing purposes.
 */
public interface ServiceEndpoint {

  /**
   * Runs the tests from the zip.
   * @param localTestsZipPath local path to a zipfile with tests.
   * @return null
   */
  @PUT("/runTests")
  Void runTests(@Body String localTestsZipPath) throws IOException, InterruptedException;

  /**
   * @param input script and classpath
   * @return script result
   */
  @PUT("/eval")
  ScriptOutput eval(@Body ScriptInput input) throws UnsupportedEncodingException, InterruptedException;
}
