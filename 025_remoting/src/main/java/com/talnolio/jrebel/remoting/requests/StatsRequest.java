/*
 * Builds the single header of a stats request; it never sets an encryption key, so submit sends
 * and reads it without encryption.
 */
package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.HashMap;
import java.util.Map;

public class StatsRequest extends RemotingRequest {

  public StatsRequest(RemoteServerConfiguration rsc) {
    super(rsc);
  }

  protected Map<String, String> getClientHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("x-rebel-stats", "true");
    return headers;
  }
}
