/*
 * Sends one POST whose headers a subclass supplies, checks the server's x-rebel-response header
 * and status code, and turns the decompressed JSON body into a map. Subclasses fill in
 * getClientHeaders and may set encryptionKey there; submit reads that field only afterwards, so
 * the subclass hook runs first. Every transport or parse failure surfaces as a RemotingException.
 */
package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class RemotingRequest {
  protected static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingRequest.class);

  protected final RemoteServerConfiguration rsc;

  /**
   * Null unless a subclass sets it in getClientHeaders; a null key means no content or header
   * decryption.
   */
  protected PasswordBasedSecurityHelper encryptionKey;

  RemotingRequest(RemoteServerConfiguration rsc) {
    this.rsc = rsc;
  }

  /**
   * Final so every request type follows the same send-and-validate steps; only the headers differ.
   */
  public final Map<String, Object> submit() throws RemotingMetricsQueryException, IOException {
    if (rsc == null || rsc.getUrl() == null) {
      throw new RemotingException(RemotingException.ErrorCode.HTTP_CLIENT_INIT_ERROR);
    }

    final Map<String, String> headers = getClientHeaders();

    HttpClientHelper httpClient = new HttpClientHelper(rsc, encryptionKey);

    String responseString = null;
    try {
      final RemotingResponse remotingResponse = httpClient.makePostRequest(headers, null);
      if (remotingResponse.getRebelResponse() == null) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, "x-rebel-response header not found in server response.");
      }
      // Fails unless the reply is exactly "OK" and the status is below 400 or at least 600, so
      // "OK" with status 500 is still rejected.
      if (!"OK".equals(remotingResponse.getRebelResponse()) || (remotingResponse.getResponseStatusCode() >= 400 && remotingResponse.getResponseStatusCode() < 600)) {
        final String msg = remotingResponse.getRebelResponse() != null ? remotingResponse.getRebelResponse() : remotingResponse.getResponseStatusCode() + " " + remotingResponse.getResponseReasonPhrase();
        throw RemotingException.fromServerResponse(remotingResponse.getRebelResponse(), msg, remotingResponse.getServerVersion());
      }
      // Content is already decrypted and gunzipped by RemotingResponse; it is decoded with the
      // platform default charset.
      responseString = new String(remotingResponse.getResponseContent());
      return new JSONObject(responseString).toMap();
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_PROTOCOL_ERROR, e);
    } catch (JSONException e) {
      // responseString stays null if the failure came before decoding, so the trace shows null in
      // that case.
      log.trace("Warn - cannot parse '{}'", responseString);
      throw new RemotingException(RemotingException.ErrorCode.ERR_PROTOCOL_ERROR, e);
    } finally {
      // Runs on success and on every exception path, so the client is closed exactly once per
      // submit.
      httpClient.close();
    }
  }

  protected abstract Map<String, String> getClientHeaders() throws IOException;
}
