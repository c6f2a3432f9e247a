package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.licenseserver.LicenseServerStandIn;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JRebelLicensingImplTest {

  @Test
  void trialRegistrationIsRefusedByTheRegistrationService() throws Exception {
    HttpServer server = LicenseServerStandIn.start(URI.create(HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION).getPort());
    try {
      JRebelLicensingImpl licensing = new JRebelLicensingImpl();
      assertFalse(licensing.isTrialRegistrationAvailable());
      LicensingStatus status = licensing.registerTrial(new TrialRegistrationFormData("Ada", "Lovelace", "ada@example.com", "", "Co", "guid-1"));
      assertFalse(status.isValid());
      assertEquals("Trial registration is closed.", status.errorMessage.getText());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void watcherTellsItsListenersAStatusALicensingActionGot() {
    List<LicensingStatus> told = new ArrayList<>();
    Watcher.getInstance().listenForLicenseChange(told::add);
    LicensingStatus refused = new LicensingStatus(null, JRebelLicensing.MSG_NO_VALID_LICENSE);
    Watcher.gotSomeLicensingStatus(refused);
    assertTrue(told.contains(refused));
    assertFalse(Watcher.getInstance().hasValidLicense());
  }
}
