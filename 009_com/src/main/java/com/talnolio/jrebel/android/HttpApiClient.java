/*
 * Builds ApiRequest objects against a base URI, all sharing one HttpClient, for GETs with query
 * parameters and for multipart file uploads. Requests are only created here; callers run them
 * through ApiRequest. close shuts the HttpClient and then an optional extra resource.
 */
package com.talnolio.jrebel.android;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpApiClient implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(HttpApiClient.class);

  private final URI baseUri;
  public final CloseableHttpClient httpClient;
  private final Closeable resource;

  public HttpApiClient(CloseableHttpClient httpClient, URI baseUri, Closeable resource) {
    this.httpClient = httpClient;
    this.baseUri = baseUri;
    this.resource = resource;
  }

  public final ApiRequest get(String relative, String key, String value) {
    // A null value yields a URI with no query parameter, since buildUri skips null values.
    return get(relative, Collections.singletonMap(key, value));
  }

  public final ApiRequest get(String relative, Map<String, String> params) {
    return new ApiRequest(httpClient, new HttpGet(buildUri(relative, params)));
  }

  public URI buildUri(String relative, Map<String, String> params) {
    // The relative part is appended to the base as plain text with no separator added, so a base
    // ending in /api/ plus status gives /api/status.
    URIBuilder uriBuilder = new URIBuilder(URI.create(baseUri + relative));

    if (params != null) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        String value = param.getValue();
        // Null values are left out; setParameter replaces any earlier parameter with the same
        // name.
        if (value != null) {
          uriBuilder.setParameter(param.getKey(), value);
        }
      }
    }
    try {
      return uriBuilder.build();
    } catch (URISyntaxException e) {
      // Only the message of the syntax error is kept, rethrown as an unchecked exception.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public final ApiRequest postFile(String endpoint, Map<String, String> params, Path path) throws IOException {
    String key = "file";
    // Reading the size for this log throws IOException for a missing or unreadable file before any
    // request is built.
    LOG.debug("Sending {} ({} bytes)", path, Files.size(path));
    URI uri = buildUri(endpoint, params);
    HttpPost httpPost = new HttpPost(uri);
    FileBody bab = new FileBody(path.toFile());

    MultipartEntityBuilder mp = MultipartEntityBuilder.create();
    mp.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    // The file goes in a single part named file, using the browser-compatible multipart mode.
    mp.addPart(key, bab);
    httpPost.setEntity(mp.build());

    // The request is returned unsent; the caller executes it.
    return new ApiRequest(httpClient, httpPost);
  }

  @Override
  public void close() throws IOException {

    try {
      httpClient.close();
    } finally {
      if (resource != null) {
        resource.close();
      }
    }
  }

}
