/*
 * Builds the headers for a remoting request that asks the server for info, carrying the client's
 * config version; when server authentication is on, it also sets the password-based key that
 * submit later hands to the HTTP client and response parsing.
 */
package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class InfoRequest extends RemotingRequest {

  public InfoRequest(RemoteServerConfiguration rsc) {
    super(rsc);
  }

  protected Map<String, String> getClientHeaders() throws IOException {
    Map<String, String> headers = new HashMap<>();
    headers.put("x-rebel-info", "true");
    headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion());
    if (rsc.isUseServerAuthentication()) {
      // Assigning the inherited field here matters because submit calls getClientHeaders before it
      // builds the HTTP client from this key.
      encryptionKey = new PasswordBasedSecurityHelper(rsc.getServerAuthenticationPassword());
      headers = encryptionKey.encryptHeaders(null, headers, null); // NB! send encrypted headers
      headers.put("x-rebel-info", "true");      // put it back
    }
    return headers;
  }
}
