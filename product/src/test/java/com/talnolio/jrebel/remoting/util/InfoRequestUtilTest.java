package com.talnolio.jrebel.remoting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerStatus;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.RemotingFixture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class InfoRequestUtilTest {

  private static String check(String password, RemoteServerConfiguration conf) throws Exception {
    conf.setUrl(RemotingFixture.remoteAgent());
    conf.setUseServerAuthentication(true);
    conf.setServerAuthenticationPassword(password);
    CompletableFuture<String> answer = new CompletableFuture<>();
    InfoRequestUtil.checkConnection(new RemotingContext(), null, conf, (message, success, dismissable) -> answer.complete(message));
    return answer.get(30, TimeUnit.SECONDS);
  }

  @Test
  void givesTheServersStatus() throws Exception {
    System.setProperty("rebel.remoting_password", "secret");
    try {
      RemoteServerConfiguration conf = new RemoteServerConfiguration();
      conf.setTimeout(5); // as JDeveloper's Test Connection sets it
      assertEquals("Connection successful.", check("secret", conf));
      // the remote agent stand-in is of another version than this IDE's client
      assertEquals(RemoteServerStatus.MISMATCH, conf.getStatus());

      assertEquals("Incorrect password.", check("wrong", conf));
      assertEquals(RemoteServerStatus.OFFLINE, conf.getStatus());
    } finally {
      System.clearProperty("rebel.remoting_password");
    }
  }

  @Test
  void aCheckLeavesNoThreadBehind() throws Exception {
    check("secret", new RemoteServerConfiguration());
    for (int i = 0; i < 100 && checkThreads() > 0; i++) Thread.sleep(100);
    assertEquals(0, checkThreads());
  }

  private static long checkThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("rebel-inforequest")).count();
  }
}
