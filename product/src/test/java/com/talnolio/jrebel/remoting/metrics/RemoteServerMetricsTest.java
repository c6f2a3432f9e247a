package com.talnolio.jrebel.remoting.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.metrics.provider.MergingMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.remoting.RemoteAgentEndpoint;

class RemoteServerMetricsTest {

  private static RemoteServerMetricsProvider provider(URI url) {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(url);
    return new RemoteServerMetricsProvider(new RemotingServerMetricsSource(conf));
  }

  @Test
  void remoteServerStatisticsAreQueriedAndMerged() throws Exception {
    try (RemoteAgentEndpoint server = new RemoteAgentEndpoint("2024.1.0", null)) {
      Map<String, Object> stats = provider(server.getUrl()).get();
      assertEquals("2024.1.0", stats.get("r.jrebel-version"));
      assertEquals(false, stats.get("remote.docker"));

      // an unreachable server gives nothing; the reachable one's values stay
      assertTrue(provider(URI.create("http://127.0.0.1:1/app")).get().isEmpty());
      Map<String, Object> merged = new MergingMetricsProvider(Collections.singleton("remote.docker"),
          Arrays.asList(provider(server.getUrl()), provider(URI.create("http://127.0.0.1:1/app")))).get();
      assertEquals("2024.1.0", merged.get("r.jrebel-version"));
      assertEquals(false, merged.get("remote.docker"));
    }
  }
}
