package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;
import com.zt.jrebel.android.service.connection.AgentVersionMismatchException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the agent in the app: its init call tells the agent's version, which must be the service's.
 */
public abstract class AbstractConnector {
  public static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);
  protected static final String HOST = "127.0.0.1";

  protected final String packageName;
  private final JrebelVersionProvider versionProvider;

  protected AbstractConnector(String packageName, JrebelVersionProvider versionProvider) {
    this.packageName = packageName;
    this.versionProvider = versionProvider;
  }

  public abstract ConnectionResult connect(ConnectRequest request);

  protected final ConnectionResult connectTo(URI remote, AgentChannel channel) throws IOException {
    AgentClient client = new AgentClient(new HttpApiClient(HttpClients.createDefault(), remote, channel));
    InitResult init = JsonCodec.fromJson(client.service().get("init", null).setTimeout(30000).readString(), InitResult.class);
    String version = versionProvider.getJrebelVersion();
    if (!version.equals(init.agentVersion)) {
      client.getApiClient().close();
      throw new AgentVersionMismatchException("Agent version " + init.agentVersion + " is not the service's " + version + ".");
    }
    return new ConnectionResult(init, client, channel);
  }
}
