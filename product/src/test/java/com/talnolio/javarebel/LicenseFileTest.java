package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.Licensing;

class LicenseFileTest {

  @TempDir
  File dir;

  private static Map<String, String> licence(String type, long validUntil) {
    Map<String, String> map = new HashMap<>();
    map.put("type", type);
    map.put("name", "Test User");
    map.put("validFrom", String.valueOf(System.currentTimeMillis() - 86400000L));
    map.put("validUntil", String.valueOf(validUntil));
    return map;
  }

  private File write(Map<String, String> map) throws Exception {
    UserLicense license = new UserLicense();
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new HashMap<>(map));
    }
    set(license, "license", bytes.toByteArray());
    set(license, "signature", new byte[128]);
    File file = new File(dir, "jrebel.lic");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(license);
    }
    return file;
  }

  private static void set(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  @Test
  void licenceFileWithoutValidSignatureIsRefused() throws Exception {
    File file = write(licence("FULL", System.currentTimeMillis() + 86400000L));
    assertNull(new FileLicenseSource(file.getPath()).load());
  }

  @Test
  void activationFromATamperedLicenceFileIsRefusedWithItsReason() throws Exception {
    File file = write(licence("FULL", System.currentTimeMillis() + 86400000L));
    Licensing.ActivationException e = assertThrows(Licensing.ActivationException.class,
        () -> new SDKLicensingImpl().activateFromFile(file));
    assertEquals("No valid license found.", e.getErrorMessage().getText());
  }

  @Test
  void fileThatIsNoLicenceIsRefused() throws Exception {
    File file = new File(dir, "jrebel.lic");
    Files.write(file.toPath(), "not a licence".getBytes());
    assertNull(new FileLicenseSource(file.getPath()).load());
  }

  @Test
  void licenceServerOnlyLicenceIsRefusedWithItsReason() throws Exception {
    Map<String, String> map = licence("FULL", System.currentTimeMillis() + 86400000L);
    map.put("productType", "RebelSuite");
    File file = write(map);
    LicensingException e = assertThrows(LicensingException.class, () -> new FileLicenseSource(file.getPath()).load());
    assertEquals("This license can only be used with the License Server.", e.getMessage());
  }

  @Test
  void expiredLicenceFailsTheChecks() {
    LicenseInfo2 expired = LicenseInfo2.fromMap(licence("FULL", System.currentTimeMillis() - 1000L));
    assertTrue(expired.isExpired());
    LicensingException e = assertThrows(LicensingException.class, () -> new LicenseValidator().check(expired));
    assertEquals("License expired.", e.getMessage());
    assertThrows(LicensingException.class, () -> new LicenseValidator().check(License.createUnlicensed()));
  }
}
