package com.talnolio.jrebel.remoting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerStatus;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

import stubs.remoting.RemoteAgentEndpoint;

class InfoRequestUtilTest {

  private static String check(RemoteAgentEndpoint server, String password, RemoteServerConfiguration conf) throws Exception {
    conf.setUrl(server.getUrl());
    conf.setUseServerAuthentication(true);
    conf.setServerAuthenticationPassword(password);
    CompletableFuture<String> answer = new CompletableFuture<>();
    InfoRequestUtil.checkConnection(new RemotingContext(), null, conf, (message, success, dismissable) -> answer.complete(message));
    return answer.get(30, TimeUnit.SECONDS);
  }

  @Test
  void givesTheServersStatus() throws Exception {
    String version = JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion();
    try (RemoteAgentEndpoint server = new RemoteAgentEndpoint(version, "secret")) {
      RemoteServerConfiguration conf = new RemoteServerConfiguration();
      assertEquals("Connection successful.", check(server, "secret", conf));
      assertEquals(RemoteServerStatus.RUNNING, conf.getStatus());

      assertEquals("Incorrect password.", check(server, "wrong", conf));
      assertEquals(RemoteServerStatus.OFFLINE, conf.getStatus());
    }
  }
}
