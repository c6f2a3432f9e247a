/*
 * Wraps one HTTP reply and reads it eagerly in the constructor: headers first, then the body, then
 * status code and reason phrase. Header names are lowercased, and when a key is present and the
 * server sent x-rebel-headers, the decrypted header set replaces the plain one. The body is
 * decrypted with the same key if there is one and then gunzipped. Body parsing can read the
 * already stored headers, so a failure can be reported with the server's own response code,
 * message and version.
 */
package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.zeroturnaround.common.util.IoUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemotingResponse {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingResponse.class);

  /**
   * Shared by header and body parsing; null means both are taken as sent.
   */
  private final PasswordBasedSecurityHelper encryptionKey;
  private final Map<String, String> headers;
  private final byte[] content;
  private final int responseStatusCode;
  private final String responseReasonPhrase;

  public RemotingResponse(ClassicHttpResponse response, PasswordBasedSecurityHelper encryptionKey) throws IOException {
    this.encryptionKey = encryptionKey;
    // Must come before parseContent, since error paths there call getRebelResponse and related
    // getters, which read this field.
    this.headers = parseHeaders(response);
    this.content = parseContent(response, headers);

    this.responseStatusCode = response.getCode();
    this.responseReasonPhrase = response.getReasonPhrase();
  }

  /**
   * Empty bodies skip gunzip and are returned as a zero-length array.
   */
  private byte[] parseContent(ClassicHttpResponse response, Map<String, String> rawHeaders) throws IOException {
    byte[] responseBytes = getDecryptedContent(response);
    if (responseBytes.length > 0) {
      try {
        responseBytes = IoUtil.decodeGzip(responseBytes);
      } catch (IOException e) {
        // A body that decodes but is not gzip suggests something other than a remoting endpoint
        // answered; the raw headers and first kilobyte are logged, then the server's
        // x-rebel-response is used when present, otherwise NO_REMOTING is thrown.
        if ("Not in GZIP format".equals(e.getMessage())) {
          consoleLog.error("Unexpected response from server. Raw Headers: {}", rawHeaders);
          logFirstKB(responseBytes);

          if (getRebelResponse() != null) {
            throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
          } else {
            throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
          }
        }
        // Any other gzip read error, such as a truncated stream, becomes IO_EXCEPTION.
        consoleLog.error("Remoting error: {}", e.getMessage());
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
      }
    }
    return responseBytes;
  }

  /**
   * Returns the raw entity bytes when they are empty or no key is set.
   */
  private byte[] getDecryptedContent(ClassicHttpResponse response) throws IOException {
    byte[] ret = HttpClientHelper.toByteArray(response.getEntity());
    if (ret.length > 0) {
      consoleLog.debug("Content length: " + ret.length);
      if (encryptionKey != null) {
        try {
          return encryptionKey.getCipher().decrypt(ret);
        } catch (Exception e) {
          consoleLog.debug("remoting content decryption failed. incorrect password?");
          // A failed decrypt with an x-rebel-response header present is reported as that server
          // response, so a server-side refusal is not masked as a local I/O error.
          if (getRebelResponse() != null) {
            throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
          }
          throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
        }
      }
    }
    return ret;
  }

  /**
   * Lowercasing makes lookups case-insensitive: "X-Rebel-Response" is stored and found as
   * "x-rebel-response". Duplicate names keep the last value.
   */
  private Map<String, String> parseHeaders(ClassicHttpResponse response) {
    Map<String, String> rawHeaders = new HashMap<>();
    final Iterator<Header> headerIterator = response.headerIterator();
    while (headerIterator.hasNext()) {
      final Header header = headerIterator.next();
      String key = header.getName();
      if (key != null) {
        key = key.toLowerCase();
      }

      rawHeaders.put(key, header.getValue());
    }
    consoleLog.debug("Raw Headers: {}", rawHeaders);
    Map<String, String> decryptedHeaders;
    if (encryptionKey != null) {
      final String headersHeader = rawHeaders.get("x-rebel-headers");
      // Without x-rebel-headers the raw headers are used even when a key is set.
      if (headersHeader != null) {
        decryptedHeaders = encryptionKey.decryptHeaders(headersHeader);
        // we lowercase them since headers are case insensitive
        decryptedHeaders = lowerCaseMapKeys(decryptedHeaders);
        consoleLog.debug("Decrypted Headers: {}", decryptedHeaders);
        return decryptedHeaders;
      }
    }
    decryptedHeaders = rawHeaders;
    return decryptedHeaders;
  }

  /**
   * Diagnostic only; anything it throws is swallowed so the caller's own exception is still
   * raised.
   */
  private void logFirstKB(byte[] responseBytes) {
    try {
      consoleLog.error("Unexpected response from server. First kilobyte of content:");

      // A 300-byte body copies 300 bytes; a 5000-byte body copies 1024.
      byte[] cutFirstKB = new byte[Math.min(1024, responseBytes.length)];
      System.arraycopy(responseBytes, 0, cutFirstKB, 0, cutFirstKB.length);
      final String hexresponse = IoUtil.encodeHex(cutFirstKB);
      consoleLog.debug(hexresponse);
      consoleLog.error(new String(cutFirstKB) + "\n");
    } catch (Throwable t) { /* dont care, move along */ }
  }

  /**
   * Builds a new map; keys that differ only in case collapse to one entry, keeping whichever comes
   * last in iteration.
   */
  private Map<String, String> lowerCaseMapKeys(Map<String, String> map) {
    Map<String, String> ret = new HashMap<>();
    for (Map.Entry<String, String> e : map.entrySet()) {
      String lowercaseKey = e.getKey();
      if (lowercaseKey != null) {
        lowercaseKey = lowercaseKey.toLowerCase();
      }
      ret.put(lowercaseKey, e.getValue());
    }
    return ret;
  }

  public String getRebelResponse() {
    return headers.get("x-rebel-response");
  }

  /**
   * An absent or empty x-rebel-responsemessage falls back to the x-rebel-response value, for
   * example "OK".
   */
  public String getResponseMessage() {
    String ret = headers.get("x-rebel-responsemessage");
    // if no message, use response
    if (ret == null || ret.length() == 0) {
      ret = getRebelResponse();
    }
    return ret;
  }

  public String getServerVersion() {
    return headers.get("x-rebel-version");
  }

  public String getTransactionId() {
    return headers.get("x-rebel-transactionid");
  }

  public String getDeploymentId() {
    return headers.get("x-rebel-deploymentid");
  }

  public String getRemotingVersion() {
    return headers.get("x-rebel-remotingversion");
  }

  /**
   * Lowercases the key to match how names were stored; a null key is looked up as is.
   */
  public String getHeader(String key) {
    if (key == null) {
      return headers.get(null);
    }
    return headers.get(key.toLowerCase());
  }

  /**
   * Returns the internal map itself, so changes made by a caller show up in every getter.
   */
  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getResponseContent() {
    return content;
  }

  public int getResponseStatusCode() {
    return responseStatusCode;
  }

  public String getResponseReasonPhrase() {
    return responseReasonPhrase;
  }
}
