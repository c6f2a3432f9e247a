package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.license.LicenseExpiredException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class LicenseReaderTest {

  static byte[] serialize(Object object) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  static byte[] licenseFile(String product, byte[] signature) throws Exception {
    Map<String, Object> data = new HashMap<>();
    data.put("product", product);
    data.put("type", "commercial");
    data.put("name", "Ada Lovelace");
    UserLicense license = new UserLicense();
    for (String[] field : new String[][] {{"license"}, {"signature"}}) {
      Field f = UserLicense.class.getDeclaredField(field[0]);
      f.setAccessible(true);
      f.set(license, field[0].equals("license") ? serialize(data) : signature);
    }
    return serialize(license);
  }

  @Test
  void aLicenseIsReadAndItsSignatureVerifiedWithTheProductKey() throws Exception {
    LicenseContext context = new LicenseContext(new FileSource2(new File("metrics")), new KeyProvider());
    LicenseException refused = assertThrows(LicenseException.class,
        () -> LicenseReader.readLicense(licenseFile("JRebel for Android", new byte[] {1, 2, 3}), context));
    assertEquals("License verification failed.", refused.getMessage());
    IllegalArgumentException otherProduct = assertThrows(IllegalArgumentException.class,
        () -> LicenseReader.readLicense(licenseFile("JRebel", new byte[0]), context));
    assertEquals("Expected license of JRebel for Android instead of JRebel", otherProduct.getMessage());
  }

  @Test
  void theChecksRefuseAMissingFieldAndAnExpiredLicense() {
    License license = new License();
    license.firstName = "Ada";
    license.email = "ada@example.com";
    license.type = LicenseType.COMMERCIAL;
    assertEquals("Missing Id.", assertThrows(LicenseException.class, () -> LicenseChecks.verify(license, DateTime.now())).getMessage());
    license.uid = "1";
    license.validFrom = DateTime.now().minusDays(30);
    license.validUntil = DateTime.now().minusDays(1);
    assertThrows(LicenseExpiredException.class, () -> LicenseChecks.verify(license, DateTime.now()));
  }
}
