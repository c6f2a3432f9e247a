package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.licenseserver.LicenseServerStandIn;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.Licensing;

class LeaseManagerTest {

  private static LeaseRequest request() {
    return new LeaseRequest("dev@example.com", "guid-1", null, "guid-1");
  }

  @Test
  void licenceServerRefusalReachesTheCaller() throws Exception {
    HttpServer server = LicenseServerStandIn.start(0);
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/6f4c0b1e-2a3d-4c5e-8f90-123456789abc";
      Licensing.ActivationException e = assertThrows(Licensing.ActivationException.class,
          () -> new SDKLicensingImpl().activateFromKey(url, "dev@example.com"));
      assertEquals(5, e.getFaultCode());
      assertEquals("This licence server has no licence for you.", e.getErrorMessage().getText());
    } finally {
      server.stop(0);
      LeaseManager.getInstance().reset();
    }
  }

  @Test
  void noLicenceServerConfiguredIsReported() {
    Licensing.ActivationException e = assertThrows(Licensing.ActivationException.class,
        () -> LeaseManager.getInstance().activate("", request()));
    assertEquals("Invalid license server URL.", e.getErrorMessage().getText());
  }
}
