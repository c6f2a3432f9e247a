package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.licenseserver.LicenseServerStandIn;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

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

  @Test
  void statusTellsAnExpiredLicenceAndAPendingActivation() {
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    LicensingStatus expired = new LicensingStatus(new SDKLicenseInfoImpl.Builder().valid(false).validUntil(yesterday).build());
    assertTrue(expired.isExpired());
    assertFalse(expired.isValid());

    LicensingStatus pending = new LicensingStatus(new Licensing.ActivationException(12, null, new LicensingMessage("Confirm the e-mail")));
    assertTrue(pending.isActivationPending());
    assertFalse(pending.isValid());

    Date date = new GregorianCalendar(2026, Calendar.JANUARY, 2, 3, 4).getTime();
    assertEquals("January 02, 2026 03:04", LicenseUtils.getExpiryDateDisplayStringForOfflineLease(date));
  }
}
