package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;

/**
 * A connection to the agent: its init answer, its client and the forwarded port.
 */
public final class ConnectionResult {
  public final InitResult initResult;
  public final AgentClient client;
  public final AgentChannel channel;

  public ConnectionResult(InitResult initResult, AgentClient client, AgentChannel channel) {
    this.initResult = initResult;
    this.client = client;
    this.channel = channel;
  }
}
