package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileInputStream;

/**
 * A place a licence file may be found.
 */
public interface LicenseLocation {

  /** @return the licence there, or null if there is none or it can't be read. */
  UserLicense readLicense();

  /** A jrebel.lic file: a serialized {@link UserLicense}. */
  final class FileLicenseLocation implements LicenseLocation {

    private final File file;

    public FileLicenseLocation(String file) {
      this.file = file == null ? null : new File(file);
    }

    public FileLicenseLocation(String dir, String name) {
      this.file = dir == null ? null : new File(dir, name);
    }

    public UserLicense readLicense() {
      if (file == null || !file.isFile()) {
        return null;
      }
      try {
        UserLicense license = ObjectCodec.deserializeStream(new FileInputStream(file));
        license.setLoadedFromFile(file);
        return license;
      } catch (Exception e) {
        return null;
      }
    }
  }
}
