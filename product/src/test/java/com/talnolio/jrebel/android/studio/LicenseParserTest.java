package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.License;
import com.talnolio.jrebel.android.LicenseType;
import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.license.LicenseExpiredException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class LicenseParserTest {

  static byte[] serialize(Object object) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  @Test
  void aTamperedOrForeignLicenseFileIsRefused() throws Exception {
    Map<String, Object> data = new HashMap<>();
    data.put("type", "commercial");
    data.put("name", "Ada Lovelace");
    UserLicense file = new UserLicense();
    Field license = UserLicense.class.getDeclaredField("license");
    Field signature = UserLicense.class.getDeclaredField("signature");
    license.setAccessible(true);
    signature.setAccessible(true);
    signature.set(file, new byte[] {1, 2, 3});
    data.put("product", "JRebel");
    license.set(file, serialize(data));
    assertEquals("Expected license of JRebel for Android instead of JRebel",
        assertThrows(IllegalArgumentException.class, () -> LicenseParser.parse(serialize(file))).getMessage());
    data.put("product", "JRebel for Android");
    license.set(file, serialize(data));
    assertThrows(Exception.class, () -> LicenseParser.parse(serialize(file)));
  }

  @Test
  void anExpiredTrialAndALicenseWithoutIdAreRefused() {
    License license = new License();
    license.firstName = "Ada";
    license.lastName = "Lovelace";
    license.email = "ada@example.com";
    license.type = LicenseType.EVALUATION;
    license.expiryStatus = ExpiryStatus.VALID_DAYS;
    license.validDays = 14;
    DateTime now = DateTime.now();
    TrialStorage trials = new TrialStorage() {
      public TrialRecord getRecord(int validDays) {
        return new TrialRecord(now.minusDays(20), null, TrialRecord.DEFAULT_SETTINGS);
      }

      public void saveRecord(TrialRecord record) {
      }

      public boolean isEnabled() {
        return true;
      }
    };
    assertEquals("Missing Id.", assertThrows(LicenseException.class, () -> LicenseValidator.validate(trials, license, now)).getMessage());
    license.uid = "1";
    assertThrows(LicenseExpiredException.class, () -> LicenseValidator.validate(trials, license, now));
  }
}
