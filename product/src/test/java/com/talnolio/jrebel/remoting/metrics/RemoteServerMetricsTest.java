package com.talnolio.jrebel.remoting.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingFixture;
import com.talnolio.jrebel.remoting.metrics.provider.MergingMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteServerMetricsTest {

  private static RemoteServerMetricsProvider provider(URI url) {
    RemoteServerConfiguration conf = new RemoteServerConfiguration();
    conf.setUrl(url);
    return new RemoteServerMetricsProvider(new RemotingServerMetricsSource(conf));
  }

  @Test
  void remoteServerStatisticsAreQueriedAndMerged() throws Exception {
    URI agent = RemotingFixture.remoteAgent();
    Map<String, Object> stats = provider(agent).get();
    assertEquals("standin", stats.get("r.jrebel-version"));
    assertEquals(System.getProperty("os.name"), stats.get("r.os.name"));

    // an unreachable server gives nothing; the reachable one's values stay
    URI unreachable = URI.create("http://127.0.0.1:1/app");
    assertTrue(provider(unreachable).get().isEmpty());
    Map<String, Object> merged = new MergingMetricsProvider(Collections.singleton("remote.docker"),
        Arrays.asList(provider(agent), provider(unreachable))).get();
    assertEquals("standin", merged.get("r.jrebel-version"));
  }
}
