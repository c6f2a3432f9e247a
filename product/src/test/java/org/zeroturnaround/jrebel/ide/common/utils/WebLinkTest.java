package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.spi.Product;

class WebLinkTest {

  @Test
  void productLinksNameTheIdeAndDropThePromotionKey() {
    assertEquals(HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config", WebLink.getOfflineRegistrationLink(Product.INTELLIJ));
    assertTrue(WebLink.getWhatNextLink(Product.ECLIPSE).contains("/quickstart/eclipse/"));
    assertEquals("http://vendor.example/news", WebLink.processTrackingUrl("http://vendor.example/news?promotion.spring"));
    assertEquals("http://vendor.example/news?a=1", WebLink.processTrackingUrl("http://vendor.example/news?a=1&promotion.spring"));
  }
}
