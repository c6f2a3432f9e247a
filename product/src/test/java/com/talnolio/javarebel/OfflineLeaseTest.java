package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class OfflineLeaseTest {

  private static OfflineLease lease(int untilHours) {
    Calendar from = Calendar.getInstance();
    from.add(Calendar.DAY_OF_MONTH, -2);
    Calendar until = Calendar.getInstance();
    until.add(Calendar.HOUR, untilHours);
    return new OfflineLease.Builder().setClientId("guid").setLeaseId(7L).setClientRandomness("c").setServerRandomness("s")
        .setSignature(new byte[256]).setValidFrom(from).setValidUntil(until).setZeroIds(Collections.<String>emptyList())
        .setSeatIds(Collections.<String>emptyList()).build();
  }

  @Test
  void storedSeatThatFailsVerificationIsNotLoaded() {
    OfflineLease lease = lease(24);
    assertFalse(lease.verifySignature());
    lease.saveOffline();
    assertNotNull(LicensePreferences.getInstance().readLease());
    assertNull(OfflineLease.loadOffline());
    LicensePreferences.getInstance().clearLease();
  }

  @Test
  void seatPastItsDateIsNotValid() {
    assertFalse(lease(-1).isValidNow());
    assertTrue(lease(1).isValidNow());
  }
}
