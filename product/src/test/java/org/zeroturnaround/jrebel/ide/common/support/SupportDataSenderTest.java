package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The support form's data for the support backend (rebel.support.url, here a receiver on this machine): each request is
 * signed with the IDE's client key, which is not in the sources, so it can't be signed and nothing is sent.
 */
class SupportDataSenderTest {

  @Test
  void unsignableRequestIsRefusedAndNothingIsSent() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18768), 0);
    backend.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    backend.start();
    try {
      Log.init(Log.Product.JDEVELOPER);
      Log.getInstance(SupportDataSenderTest.class).info("Support form opened");
      SupportFormInfoProvider form = new SupportFormInfoProvider() {
        @Override
        public String getTooltipHowToChangeLogLevel() {
          return "Settings > JRebel > Advanced";
        }
      };
      SupportFormInfoProvider.storeEmail("dev@example.com");
      SupportFormData data = new SupportFormData(form.getEmail(), "Reload fails", form.getLogFiles());

      assertThrows(IllegalArgumentException.class, () -> SupportDataSender.send(SupportDataSender.IDE.JDEVELOPER, data));
      assertTrue(requests.isEmpty(), requests.toString());
      assertEquals("Reload fails", form.getCommentText());
    } finally {
      backend.stop(0);
    }
  }
}
