/*
 * Finds a license in the first file location that yields one and turns it into a License. The
 * no-argument constructor fills the location list in priority order, and load walks that list
 * through findLicense. load then parses the license into a key/value map, builds a LicenseInfo2
 * from it, rejects two product types, checks the signature and only then builds the result. A
 * missing license or an unexpected exception yields null, while a LicensingException from the
 * checks reaches the caller.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import com.talnolio.javarebel.conf.ConfigLocations;
import com.talnolio.javarebel.LicenseLocation.FileLicenseLocation;

/**
 * Resolves the license from file.
 */
public final class FileLicenseSource implements LicenseProvider {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");
  /**
   * Searched in insertion order by findLicense and filled only by the constructors, so the first
   * entry added has the highest priority.
   */
  private List<LicenseLocation> sources = new ArrayList<LicenseLocation>();

  /**
   * {@code FileLicenseSource} with all supported JRebel configuration {@link LicenseLocation} implementation.
   */
  public FileLicenseSource() {
    // Order expressed precendence
    sources.add(new FileLicenseLocation(ConfigLocations.getUserConfigDir()));
    sources.add(new FileLicenseLocation(ConfigLocations.getSystemConfigDir(), "jrebel.lic"));
    // The home directory is consulted last, so a license found in the user or system directory
    // takes precedence over one here.
    sources.add(new FileLicenseLocation(ConfigLocations.getHomeConfigDir(), "jrebel.lic"));
  }

  /**
   * {@code FileLicenseSource} reading the license through a single {@link FileLicenseLocation}.
   * 
   * @param file to be used for license detection.
   */
  public FileLicenseSource(String file) {
    sources.add(new FileLicenseLocation(file));
  }

  private UserLicense findLicense() {
    for (LicenseLocation location : sources) {
      // Null means this location has no usable license, so the loop moves to the next one; after
      // every location comes up empty the method returns null.
      UserLicense license = location.readLicense();
      if (license != null) {
        return license;
      }
    }
    return null;
  }

  @Override
  public final License load() throws LicensingException {
    log.info("Trying license file licensing ..");

    UserLicense license = findLicense();
    if (license == null) {
      return null;
    }

    try {
      LicenseParser parser = new LicenseParser(license);
      Map<String, String> map = parser.parse();

      log.info("License information: " + map);

      LicenseInfo2 l = LicenseInfo2.fromMap(map);

      // Both product-type checks run before the signature check, so a license of a rejected type
      // fails with its own message and is never signature-checked.
      assertNotRebelSuite(l);

      assertNotXRebel(l);

      verifyLicenseSignature(license);

      return buildLicense(l, license.getLoadedFromFile());
    } catch (LicensingException se) {
      throw se;
    } catch (Exception e) {
      log.error("Exception when checking the license file", e);
      return null;
    }
  }

  private static void assertNotXRebel(LicenseInfo2 l) throws LicensingException {
    if ("XRebel".equals(l.getProductType()) ) {
      // The preference change is made before throwing, so it stays in effect even though loading
      // this license fails.
      LicensePreferences.getInstance().activateXRebel();
      throw new LicensingException("Cannot activate JRebel using a XRebel license.");
    }
  }

  private static void assertNotRebelSuite(LicenseInfo2 l) throws LicensingException {
    if ("RebelSuite".equals(l.getProductType()) ) {
      throw new LicensingException("This license can only be used with the License Server.");
    }
  }

  private static void verifyLicenseSignature(UserLicense license) throws Exception {
    if (!LicenseVerifier.verifySignature(license)) {
      throw new Exception(new String(ObjectCodec.decodeBase64("SW52YWxpZCBzaWduYXR1cmUh")));
    }
  }

  private static License buildLicense(LicenseInfo2 info, File loadedFrom) {
    return LicenseParser.fromInfo(info, loadedFrom);
  }

}
