/*
 * Implements the Licensing API: it finds and checks the current license, activates from a pasted
 * key, a key URL or a license file, and switches offline leases through LeaseManager. Every path
 * that resolves a license goes through findAndValidateLicenseFromSource. The result becomes an
 * SDKLicenseInfo in translateLicenseInfo, which picks fields by the license's origin. Failures
 * surface as ActivationException with numeric codes, and getTrialEnd and wasEvalHere answer only
 * by throwing. Key and file activation first check that the property file is writable and drop an
 * expired lease.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigLocations;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class SDKLicensingImpl implements Licensing {

  private final static LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");

  public static void init() {
  }

  /**
   * Created inside a privileged action at class load. bcp and setBcp synchronize on the class to
   * read and replace it.
   */
  private static BouncyCastleProvider provider = AccessController.doPrivileged(
    new PrivilegedAction<BouncyCastleProvider>() {
      private static BouncyCastleProvider createProvider() {
        return new BouncyCastleProvider();
      }
      @Override
      public final BouncyCastleProvider run() {
        return createProvider();
      }
    }
  );

  public static synchronized BouncyCastleProvider bcp() {
    return provider;
  }

  
  public static synchronized void setBcp(BouncyCastleProvider newProvider) {
    provider = newProvider;
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    log.info("=== Event: getCurrentLicense");
    License license = findAndValidateLicenseFromSource(new ConfiguredLicenseSource(null));

    // Only a managed-license-pending error found somewhere in the cause chain is thrown. Any other
    // error stays on the license and reaches the caller through the translated info.
    if (license.getError() != null) {
      log.debug("info contains error: {}", license.getError().getMessage());
      ActivationException activationException = findActivationException(license.getError());

      log.trace("activationexception: {}", activationException);
      if (ActivationException.isManagedLicensePendingException(activationException)) {
        throw activationException;
      }

    }

    // An invalid license that is not expired is returned as info with valid false rather than
    // thrown.
    if (!license.isValid() && license.isExpired()) {
      throw new ExpiredLicenseException(translateLicenseInfo(license));
    } else {
      log.trace("translating info: {}", license);
      return translateLicenseInfo(license);
    }
  }

  @Override
  public SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException {
    checkPropertyFileWritable();
    return activateFromKeyInternal(key, email);
  }

  private SDKLicenseInfo activateFromKeyInternal(String key, String email) throws ActivationException {

    // The expired lease is removed before assertNotManaged, so a lapsed offline lease does not
    // block activation with code 21.
    LeaseManager.getInstance().removeExpiredLease();
    assertNotManaged();

    // Strip line breaks and spaces from the key
    String trimmedKey = key.replaceAll("\\r|\\n| ", "");
    // Only CR, LF and spaces were stripped above; tabs remain. A key with an http or https prefix
    // activates against a server instead of being decoded.
    if (trimmedKey.startsWith("http://") || trimmedKey.startsWith("https://")) {
      return activateFromUrl(trimmedKey, email);
    }

    byte[] licenseData;
    try {
      // Decode base64 into bytes:
      licenseData = ObjectCodec.decodeBase64(trimmedKey);

      // Bytes outside ASCII decode to replacement characters, which does not matter because only
      // an ASCII class name is searched for.
      String decoded = new String(licenseData, "US-ASCII");

      // The decoded bytes must contain the fully qualified UserLicense class name; otherwise code
      // 7 is raised before any file is written.
      if (!decoded.contains(UserLicense.class.getName())) {
        throw new ActivationException(7, null);
      }
     
    }catch (IllegalArgumentException e) {
      // Malformed Base64 reports the same code 7 as a key without the class name.
      log.warn("Base64 decode failed for license key");
      throw new ActivationException(7, null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // Should never happen
    }

    return activateFromBytes(licenseData);
  }

  /**
   * A missing file gives code 11 and a valid license returns its info. An expired one throws
   * ExpiredLicenseException and any other invalid one throws ActivationException, both carrying
   * the info.
   */
  private static SDKLicenseInfo licenseFromFile(File f) throws ActivationException {
    if (!f.exists()) {
      throw new ActivationException(11, null);
    }
    License license = findAndValidateLicenseFromSource(new FileLicenseSource(f.getAbsolutePath()));
    SDKLicenseInfo info = translateLicenseInfo(license);
    if (license.isValid()) {
      return info;
    } else if (license.isExpired()) {
      throw new ExpiredLicenseException(info);
    } else {
      throw new ActivationException(info);
    }
  }

  @Override
  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    checkPropertyFileWritable();
    LeaseManager.getInstance().removeExpiredLease();
    assertNotManaged();

    SDKLicenseInfo info = licenseFromFile(licenseFile);
    // Only a valid license is stored as the license file with activation state 0.
    if (info.isValid()) {
      ClientRegistry.storeLicenseFile(licenseFile);
      ClientRegistry.setActivationState(0);
    }
    return info;
  }

  private static void assertNotManaged() throws ActivationException {
    // Any offline lease still present refuses key or file activation with code 21; both callers
    // first remove an expired one.
    if (LeaseManager.hasOfflineLease()) {
      throw new ActivationException(21, null);
    }
  }

  @Override
  public void goOnline() throws ActivationException {
    log.info("=== Event: goOnline");
    LeaseManager.getInstance().deleteLease();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    log.info("=== Event: goOffline");
    LeaseManager.getInstance().goOffline(days);
  }

  @Override
  public void goOfflineAuto(int hours) throws ActivationException {
    log.info("=== Event: goOfflineAuto");
    LeaseManager.getInstance().goOfflineAutoRenew(hours);
  }

  @Override
  public String getGuid() {
    return ClientIdentity.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    LeaseManager.getInstance().reportStatistics();
  }

  @Override
  public ActivationException getPendingStatus() {
    log.info("=== Event: getPendingStatus");
    return LeaseManager.getInstance().getDeactivationError();
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    // Any exception from the lookup is swallowed and treated as no trial end, which gives code 11.
    Calendar trialEnd = null;
    try {
      trialEnd = LicenseValidity.findTrialEnd();
    } catch (Exception e) {
      // ignore
    }
    if (trialEnd == null) {
      throw new ActivationException(11, null);
    } else {
      // The trial end travels as hexadecimal milliseconds in the message: 4096 ms becomes "1000".
      throw new ActivationException(19, null, new LicensingMessage(Long.toHexString(trialEnd.getTimeInMillis())));
    }
  }

  @Override
  public void wasEvalHere() throws ActivationException {
    String eval = LicensePreferences.getEvalString();
    // A stored eval string throws code 19; with none, the method returns normally.
    if (eval != null) {
      throw new ActivationException(19, null);
    }
  }

  private SDKLicenseInfo activateFromUrl(String url, String email) throws ActivationException {

        boolean shouldResetID = false;
        String existingGuid = ConfigLocations.getActivationEmail();
        // existingGuid holds the stored activation email. A non-empty stored email that differs
        // from a non-null new email gets a fresh random token as GUID. A null or equal email keeps
        // the current GUID, which is held in existingActivationEmail.
        if (existingGuid != null && existingGuid.length() != 0 && email != null && !email.equals(existingGuid)) {
            // a different activation email gets a fresh GUID
            shouldResetID = true;
        }
        String newGuid = shouldResetID ? ObjectCodec.randomToken() : null;
        String existingActivationEmail = ClientIdentity.getGuid();

        if (shouldResetID) log.info("Detected change in License Server activation email, new GUID: {}", newGuid);

        // Wraps resetClientRegistry so the same reset runs on both the success path and the
        // renewal-failure path.
        Runnable finalizer = new Runnable() {
            @Override
            public final void run() {
                resetClientRegistry();
            }
        };

        try {

            String guid = (newGuid != null) ? newGuid : existingActivationEmail;
            // Credentials2 receives the email, the GUID chosen above, the stored activation email
            // and the current GUID, in that order.
            Credentials2 credentials = new Credentials2(email, guid, existingGuid, existingActivationEmail);
            Lease lease = LeaseManager.getInstance().activate(url, credentials);
            License license = LicenseParser.parse(lease);
            finalizer.run();
            return translateLicenseInfo(license);
        } catch (RenewalException _renewalException) {
            RenewalException renewalException = (RenewalException) _renewalException;
            finalizer.run();
            throw renewalException;
        } catch (ActivationException _activationException) {
            ActivationException activationException = (ActivationException) _activationException;
            throw activationException;
        } catch (ServerException _serverException) {
            ServerException serverException = (ServerException) _serverException;
            // Server errors and any other exception become code 5, carrying the server's message
            // or the exception's message.
            throw new ActivationException(5, serverException, serverException.getErrorMessage());
        } catch (Exception e) {
            throw new ActivationException(5, e, new LicensingMessage(e.getMessage()));
        }
    }

  /**
   * Walks the cause chain and returns the first ActivationException, or null when there is none or
   * t is null.
   */
  private static ActivationException findActivationException(Throwable t) {
    while (t != null) {
      if (t instanceof ActivationException) {
        return (ActivationException) t;
      } else {
        t = t.getCause();
      }
    }
    return null;
  }

  private static void resetClientRegistryQuietly() {
    ClientRegistry.storeServerId(LeaseManager.getInstance().getServerId());
    ClientRegistry.setActivationState(1);
  }

  private static SDKLicenseInfo activateFromBytes(byte[] content) throws ActivationException {

    // The key is first validated from a temporary file that is deleted right after, so an invalid
    // key is never written through writeLicenseFile.
    File f = ClientRegistry.writeTempFile(content);
    License l = validateLicenseFile(f);
    f.delete();
    if (l.isValid()) {
      // Only persist if this license is good.
      File licenseFile = ClientRegistry.writeLicenseFile(content);
      // Revalidated from the written file, so the returned info is built from the persisted file
      // rather than the deleted temporary one.
      l = validateLicenseFile(licenseFile);
      ClientRegistry.setActivationState(0);
      ClientRegistry.storeLicenseFile(licenseFile);
      LicensePreferences.setActivationTimestamp(formatTimestamp(new Date()));
      return translateLicenseInfo(l);
    } else {
      // Only a final license whose error message is exactly "Trial License expired." gets code 18
      // with its info attached. Every other failure throws with the translated info.
      if (l.isFinal() && "Trial License expired.".equals(l.getError().getMessage())) {
        // Expired trial gets its own error code along with the license info
        SDKLicenseInfo sdkInfo = translateLicenseInfo(l);
        throw new ActivationException(18, null, sdkInfo.getErrorMessage(), sdkInfo);
      } else {
        throw new ActivationException(translateLicenseInfo(l));
      }
    }
  }

  private static License validateLicenseFile(File f) {
    License l = findAndValidateLicenseFromSource(new FileLicenseSource(f.getAbsolutePath()));
    return l;
  }

  private static String formatTimestamp(Date date) {
    // A new formatter on each call, fixed to UTC and the US locale, gives the same text under any
    // default zone and avoids sharing a SimpleDateFormat between threads.
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    dateFormat.setTimeZone(timeZone);
    return dateFormat.format(date);
  }

  public static SDKLicenseInfoImpl translateLicenseInfo(License l) {
    SDKLicenseInfoImpl.Builder builder = new SDKLicenseInfoImpl.Builder();
    builder
        .errorMessage(l.getError() != null ? l.getError().getErrorMessage() : null)
        .licenseType(l.getLicenseType())
        .guid(l.getLicenseType() == LicenseType.UNLICENSED ? null : ClientIdentity.getGuid())
        .uid(l.getUid())
        .valid(l.isValid())
        .validFrom(l.getValidFrom())
        .validUntil(l.getValidUntil());
    // With a null origin, only the common fields above are filled in.
    if (null != l.getOrigin()) switch (l.getOrigin()) {
      case LICENSE_SERVER: {
        // The server URL is cut to its parent, and both licensee name and organization take the
        // license's name.
        String licenseLocation = stripLastSegment(ConfigLocations.getServerUrl());
        LicenseErrorHandler info = (LicenseErrorHandler) l;
        builder
          .licenseeName(info.getName())
          .licenseeOrganization(info.getName())

          .licenseLocation(licenseLocation)
          .licenseSource(LicenseSource.SERVER)
          .email(ConfigLocations.getActivationEmail())

          .offlineLease(info.getOfflineLease())
          .licenseServerVersion(info.getServerVersion())
          .licenseServerGuid(info.getServerGuid())

          .zeroIds(info.getZeroIds())
          .accountIds(info.getAccountIds())
          .orderId(info.getOrderId())

         .licenseServerSeatPoolType(info.getSeatPoolType())
         .licenseServerIsEvaluationLicense(info.isEvaluation())
         .licenseServerLicenseValidFrom(info.getLicenseValidFrom())
         .licenseServerLicenseValidUntil(info.getLicenseValidUntil());
        break;
      }

      case LICENSE_FILE: {
        LocalLicenseInfo info = (LocalLicenseInfo) l;
        builder
          .additionalInfo(info.getComment())
          .areSeatsUnlimited(info.getSeats().isUnlimited())

          .licenseeName(info.getName() == null || info.getName().isEmpty() ? info.getOrganization() : info.getName())

          .firstName(info.getProduct())
          .lastName(info.getProductVersion())
          .licenseeOrganization(info.getOrganization())

          .licenseFile(info.getLicenseFile())
          .licenseLocation(info.getLicenseFile().toURI())
          .licenseSource(LicenseSource.FILE)

          .email(info.getEmail())
          .numberOfSeats(info.getSeats().getCount() != null ? info.getSeats().getCount() : 0)
          .orderId(info.getOrderId())
          .zeroIds(info.getZeroId() == null ? null : Collections.singletonList(info.getZeroId()))
          .accountIds(info.getLicenseKey() == null ? null : Collections.singletonList(info.getLicenseKey()))
          .tags(info.getFeatures())
          .activationTimestamp(LicensePreferences.getActivationTimestamp());
        break;
      }
      case REMOTING: {
        RemoteLicenseInfo info = (RemoteLicenseInfo) l;

        // Fields are mapped as written: organization to email, comment to ide, product version to
        // licensee name and product to organization. The license type is replaced by the original
        // type.
        builder
          .email(info.getOrganization())
          .guid(ClientIdentity.getGuid())
          .ide(info.getComment())
          .licenseeName(info.getProductVersion())
          .licenseeOrganization(info.getProduct())
          .licenseSource(info.getLicenseSource())
          .licenseSourceRemoting(true)
          .licenseType(info.getOriginalType());
        break;
      }
      default:
        log.info("Unexpected license source: {}", l.getOrigin());
    }
    return builder.build();
  }


  /**
   * Drops every trailing slash, then everything from the last remaining slash: "a/b/c//" gives
   * "a/b", and text with no slash comes back unchanged.
   */
  private static String stripLastSegment(String _url) {
    String url = _url;
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    int lastSlashIndex = url.lastIndexOf('/');
    return lastSlashIndex < 0 ? url : url.substring(0, lastSlashIndex);
  }

  private static void checkPropertyFileWritable() throws ActivationException {
    try {
      // Any failure of the write check is echoed and becomes code 4, before any lease or registry
      // change.
      RebelConf.getPropertyResolver().checkCanWritePropertyFile();
    } catch (Exception e) {
      log.errorEcho(e.getMessage());
      throw new ActivationException(4, null);
    }
  }

  /**
   * Finds licensing info from given source and validates it.
   */
  public static License findAndValidateLicenseFromSource(LicenseSource2 source) {
    // Starting from an empty license gives the error a holder even when resolve throws
    // ServerException or returns null.
    License license = License.createEmpty();
    try {
      license = source.resolve();
      if (license == null) {
        license = License.createEmpty();
        throw new ServerException("No valid license found.");
      }

      // A license already marked final is returned without running LicenseChecker.
      if (license.isFinal() ) {
        return license;
      }

      LicenseChecker checker = new LicenseChecker();
      // If check throws ServerException, finish is skipped and the error is stored on the license.
      // Other exceptions propagate to the caller.
      checker.check(license);
      license.finish();
    } catch (ServerException se) {
      license.setError(se); // the license keeps the error
    }

    return license;
  }

  /**
   * Stores the lease manager's server id and sets activation state 1. activateFromUrl runs it
   * after a successful activation or a renewal failure.
   */
  static void resetClientRegistry() {
    ClientRegistry.storeServerId(LeaseManager.getInstance().getServerId());
    ClientRegistry.setActivationState(1);
  }

}
