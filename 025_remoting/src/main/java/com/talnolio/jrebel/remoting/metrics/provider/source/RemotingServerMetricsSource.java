/*
 * Sends a StatsRequest to the configured remote server and hands back the decoded reply map,
 * turning every failure into a null result.
 */
package com.talnolio.jrebel.remoting.metrics.provider.source;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Queries values from the remote server.
 */
public class RemotingServerMetricsSource {
  private static final Log log = JRebelClientAdapter.getInstance()
    .getLogger(RemotingServerMetricsSource.class);

  private final RemoteServerConfiguration serverConfiguration;

  public RemotingServerMetricsSource(RemoteServerConfiguration serverConfiguration) {
    this.serverConfiguration = serverConfiguration;
  }

  public Map<String, Object> getSourceMap() {
    try {
      return new StatsRequest(serverConfiguration).submit();
    } catch (RemotingException | RemotingMetricsQueryException ex) {
      log.trace("Error - querying remote server metrics failed: {}", ex.toString());
    } catch (Exception ex) {
      log.error("Unexpected error while getting remote server responses", ex);
    }
    return null;
  }

}
