package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.Map;

/**
 * Reads the fields of a licence file: its licence bytes are a serialized map.
 */
public final class LicenseParser {

  private final UserLicense license;

  public LicenseParser(UserLicense license) {
    this.license = license;
  }

  public Map<String, String> parse() throws Exception {
    return ObjectCodec.deserialize(license.getLicense());
  }

  public static License fromInfo(LicenseInfo2 info, File loadedFrom) {
    return info.withLicenseFile(loadedFrom);
  }
}
