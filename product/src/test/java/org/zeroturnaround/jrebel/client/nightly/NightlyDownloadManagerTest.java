package org.zeroturnaround.jrebel.client.nightly;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.updates.NightlyServerStandIn;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NightlyDownloadManagerTest {

  private static final int PORT = 18767;

  static class Listener implements NightlySetupListener {
    final List<NightlyDownloadState> states = new CopyOnWriteArrayList<>();
    final CountDownLatch done = new CountDownLatch(1);
    volatile File agent;

    public boolean isCancelled() {
      return false;
    }

    public void onStateChange(NightlyDownloadState state) {
      states.add(state);
      if (state == NightlyDownloadState.COMPLETE || state == NightlyDownloadState.ERROR) {
        done.countDown();
      }
    }

    public void onAgentReady(File agent) {
      this.agent = agent;
    }
  }

  private static Listener download(String timestamp, boolean hasBuild) throws Exception {
    HttpServer server = NightlyServerStandIn.start(PORT, "2026.1.0-SNAPSHOT", timestamp, hasBuild);
    try {
      Listener listener = new Listener();
      new NightlyDownloadManager().downloadLatest(listener);
      assertTrue(listener.done.await(20, TimeUnit.SECONDS));
      return listener;
    } finally {
      server.stop(0);
    }
  }

  @Test
  void newestNightlyIsLookedUpDownloadedAndUnpacked() throws Exception {
    Listener listener = download("t" + System.nanoTime(), true);
    assertEquals(NightlyDownloadState.COMPLETE, listener.states.get(listener.states.size() - 1));
    assertTrue(listener.states.contains(NightlyDownloadState.EXTRACTING));
    assertTrue(listener.agent.isFile());
    assertEquals("jrebel.jar", listener.agent.getName());
  }

  @Test
  void failedDownloadEndsInError() throws Exception {
    Listener listener = download("t" + System.nanoTime(), false);
    assertEquals(NightlyDownloadState.ERROR, listener.states.get(listener.states.size() - 1));
    assertNull(listener.agent);
  }
}
