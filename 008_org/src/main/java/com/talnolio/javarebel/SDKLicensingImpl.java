package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicensingConf;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

public class SDKLicensingImpl implements Licensing {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  public static void init() {
    // NOOP
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws Licensing.ActivationException {
    LOG.info("=== Event: getCurrentLicense");

    License info = findAndValidateLicenseFromSource(new DefaultLicenseProvider(null));
    if (info.getError() != null) {
      LOG.debug("info contains error: {}", info.getError().getMessage());
      Licensing.ActivationException error = findActivationException(info.getError());
      LOG.trace("activationexception: {}", error);
      if (ActivationException.isManagedLicensePendingException(error))
        throw error;
    }

    if (!info.isValid() && info.isExpired()) throw new ExpiredLicenseException(translateLicenseInfo(info));
    LOG.trace("translating info: {}", info);
    return translateLicenseInfo(info);
  }

  @Override
  public SDKLicenseInfo activateFromKey(String url, String email) throws Licensing.ActivationException {
    SDKLicensingImpl.checkPropertyFileWritable();
    return activateFromKeyOrUrl(url, email);
  }

  private SDKLicenseInfo activateFromKeyOrUrl(String key, String email) throws Licensing.ActivationException {
    LeaseManager.getInstance().reset();
    checkActivationAllowed();
    final String cleanedKey = key.replaceAll("\\r|\\n| ", "");
    if (!cleanedKey.startsWith("http://") && !cleanedKey.startsWith("https://")) {
      final byte[] licenseBytes;
      try {
        licenseBytes = ActivationKeyCodec.decodeBase64(cleanedKey);
      } catch (IllegalArgumentException e) {
        LOG.warn("Base64 decode failed for activation key");
        throw new ActivationException(7, null);
      }

      String licenseXml = new String(licenseBytes, StandardCharsets.US_ASCII);
      if (!licenseXml.contains(UserLicense.class.getName()))
        throw new ActivationException(7, null);
      return activateFromBytes(licenseBytes);
    }
    return activateWithLicenseServer(cleanedKey, email);
  }

  private static SDKLicenseInfo loadLicenseFile(File key) throws Licensing.ActivationException {
    if (!key.exists()) {
      throw new Licensing.ActivationException(11, null);
    }
    License info = findAndValidateLicenseFromSource(new FileLicenseSource(key.getAbsolutePath()));
    SDKLicenseInfoImpl translatedLicenseInfo = translateLicenseInfo(info);
    if (info.isValid()) {
      return translatedLicenseInfo;
    }
    if (info.isExpired()) {
      throw new ExpiredLicenseException(translatedLicenseInfo);
    }
    throw new ActivationException(translatedLicenseInfo);
  }

  @Override
  public SDKLicenseInfo activateFromFile(File file) throws Licensing.ActivationException {
    SDKLicensingImpl.checkPropertyFileWritable();
    LeaseManager.getInstance().reset();
    checkActivationAllowed();
    File source = file;
    if (!source.exists()) {
      throw new Licensing.ActivationException(11, null);
    }
    License info = findAndValidateLicenseFromSource(new FileLicenseSource(source.getAbsolutePath()));
    SDKLicenseInfoImpl translatedLicenseInfo = translateLicenseInfo(info);
    if (info.isValid()) {
      LicenseFileWriter.setLicenseFile(file);
      LicenseFileWriter.setPreferredLicense(0);
      return translatedLicenseInfo;
    }
    if (info.isExpired()) {
      throw new ExpiredLicenseException(translatedLicenseInfo);
    }
    throw new ActivationException(translatedLicenseInfo);
  }

  private static void checkActivationAllowed() throws Licensing.ActivationException {
    if (LeaseManager.hasOfflineLease()) {
      throw new Licensing.ActivationException(21, null);
    }
  }

  @Override
  public void goOnline() throws Licensing.ActivationException {
    LOG.info("=== Event: goOnline");
    LeaseManager.getInstance().releaseOfflineSeat();
  }

  @Override
  public void goOffline(int hours) throws Licensing.ActivationException {
    LOG.info("=== Event: goOffline");
    LeaseManager.getInstance().goOffline(hours);
  }

  @Override
  public void goOfflineAuto(int hours) throws Licensing.ActivationException {
    LOG.info("=== Event: goOfflineAuto");
    LeaseManager.getInstance().goOfflineAutoRenew(hours);
  }

  @Override
  public String getGuid() {
    return InstallationGuid.getInstallationGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    LeaseManager.getInstance().renewSeat();
  }

  @Override
  public Licensing.ActivationException getPendingStatus() {
    LOG.info("=== Event: getPendingStatus");
    return LeaseManager.getInstance().getActivationError();
  }

  @Override
  public void getTrialEnd() throws Licensing.ActivationException {
    Calendar liveEnd = null;
    try {
      liveEnd = LicensePreferences.getInstance().getDiffFile().getValidUntil();
    } catch (Exception ignored) {}
    if (liveEnd == null) {
      throw new Licensing.ActivationException(11, null);
    }
    throw new Licensing.ActivationException(19, null, new LicensingMessage(Long.toHexString(liveEnd.getTimeInMillis())));
  }

  @Override
  public void wasEvalHere() throws Licensing.ActivationException {
    if (LicensePreferences.getInstance().getEvalString() != null) {
      throw new Licensing.ActivationException(19, null);
    }
  }

  @Override
  public void stopLeaseManager() {
    LeaseManager.getInstance().shutdown();
  }

  @Override
  public String resendEmailVerification() throws Licensing.ActivationException {
    try {
      return LeaseManager.getInstance().getLeaseId();
    } catch (LicensingException e) {
      throw new Licensing.ActivationException(5, e, e.getLicensingMessage());
    }
  }

  private SDKLicenseInfo activateWithLicenseServer(String licenseUrl, String email) throws Licensing.ActivationException {
    String oldEmail = LicensingConf.getLicenseEmail();
    boolean emailChange = (oldEmail != null) && (oldEmail.length() != 0) && (email != null) && !email.equals(oldEmail);
    String oldGuid = emailChange ? ActivationKeyCodec.getActivationEmail() : null;
    String newGuid = InstallationGuid.getInstallationGuid();
    if (emailChange) {
      LOG.info("Detected change in License Server activation email, new GUID: {}", oldGuid);
    }
    try {
      LeaseRequest request = new LeaseRequest(email, (oldGuid != null ? oldGuid : newGuid), oldEmail, newGuid);
      OfflineLease lease = LeaseManager.getInstance().activate(licenseUrl, request);
      ServerLicense license = LicenseFactory.createServerLicense(lease);
      clearLicenseCache();
      return translateLicenseInfo(license);
    } catch (LicenseServerException e) {
      clearLicenseCache();
      throw e;
    } catch (Licensing.ActivationException e) {
      throw e;
    } catch (LicensingException e) {
      throw new Licensing.ActivationException(5, e, e.getLicensingMessage());
    } catch (Exception e) {
      throw new Licensing.ActivationException(5, e, new LicensingMessage(e.getMessage()));
    }
  }

  private static Licensing.ActivationException findActivationException(Throwable t) {
    while (t != null) {
      if (t instanceof Licensing.ActivationException) return (Licensing.ActivationException)t;
      t = t.getCause();
    }
    return null;
  }

  private static void clearLicenseCache() {
    LicenseFileWriter.setLicenseUrl(LeaseManager.getInstance().getClientName());
    LicenseFileWriter.setPreferredLicense(1);
  }

  private static SDKLicenseInfo activateFromBytes(byte[] buf) throws Licensing.ActivationException {
    File tmpFile = LicenseFileWriter.writeTempLicenseFile(buf);
    License info1 = validateLicenseFile(tmpFile);
    tmpFile.delete();
    if (info1.isValid()) {
      File licenseFile = LicenseFileWriter.writeLicenseFile(buf);
      License info = validateLicenseFile(licenseFile);
      LicenseFileWriter.setPreferredLicense(0);
      LicenseFileWriter.setLicenseFile(licenseFile);
      LicensePreferences.getInstance().setActivationTimestamp(formatTimestampUtc(new Date()));
      return translateLicenseInfo(info);
    }
    if (info1.hasError() && "Trial License expired.".equals(info1.getError().getMessage())) {
      final SDKLicenseInfo sdkLicenseInfo = translateLicenseInfo(info1);
      throw new ActivationException(18, null, sdkLicenseInfo.getErrorMessage(), sdkLicenseInfo);
    }
    throw new ActivationException(translateLicenseInfo(info1));
  }

  private static License validateLicenseFile(File activationFile) {
    LicenseProvider provider = new FileLicenseSource(activationFile.getAbsolutePath());
    License info = findAndValidateLicenseFromSource(provider);
    return info;
  }

  private static String formatTimestampUtc(Date now) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    df.setTimeZone(tz);
    String nowAsISO = df.format(now);
    return nowAsISO;
  }

  public static SDKLicenseInfoImpl translateLicenseInfo(final License info) {
    final SDKLicenseInfoImpl.Builder builder = new SDKLicenseInfoImpl.Builder();
    builder.errorMessage((info.getError() != null) ? info.getError().getLicensingMessage() : null)
      .licenseType(info.getType())
      .guid(info.getType() == LicenseType.UNLICENSED ? null : InstallationGuid.getInstallationGuid())
      .uid(info.getIdentifier())
      .valid(info.isValid())
      .validFrom(info.getStart())
      .validUntil(info.getEnd());

    if (info.getSource() != null) {
      switch (info.getSource()) {
        case LICENSE_FILE:
          LicenseInfo2 info2 = (LicenseInfo2)info;
          builder
            .additionalInfo(info2.getComment())
            .areSeatsUnlimited(info2.getSeats().isUnlimited())
            .licenseeName((info2.getName() != null && !info2.getName().isEmpty()) ? info2.getName() : info2.getOrganization())
            .firstName(info2.getLicenseKey())
            .lastName(info2.getProduct())
            .licenseeOrganization(info2.getOrganization())
            .licenseFile(info2.getLicenseFile())
            .licenseLocation(info2.getLicenseFile().toURI())
            .licenseSource(LicenseSource.FILE)
            .email(info2.getEmail())
            .numberOfSeats(info2.getSeats().getNumberOfSeats() != null ? info2.getSeats().getNumberOfSeats() : 0)
            .orderId(info2.getDescription())
            .zeroIds(info2.getZeroId() == null ? null : Collections.singletonList(info2.getZeroId()))
            .accountIds(info2.getServerId() == null ? null : Collections.singletonList(info2.getServerId()))
            .tags(info2.getPermissions())
            .activationTimestamp(LicensePreferences.getInstance().getActivationTimestamp());
          break;
        case LICENSE_SERVER:
          ServerLicense info3 = (ServerLicense)info;
          String licenseUrl = LicensingConf.getLicenseUrl();
          builder
            .licenseeName(info3.getOrganization())
            .licenseeOrganization(info3.getOrganization())
            .licenseLocation(stripToServerBase(licenseUrl))
            .licenseSource(LicenseSource.SERVER)
            .email(LicensingConf.getLicenseEmail())
            .offlineLease(info3.isEvaluation())
            .licenseServerVersion(info3.getOrderId())
            .licenseServerGuid(info3.getEmail())
            .zeroIds(info3.getFeatures())
            .accountIds(info3.getTags())
            .orderId(info3.getDescription())
            .licenseServerSeatPoolType(info3.getVersion())
            .licenseServerIsEvaluationLicense(info3.isOffline())
            .licenseServerLicenseValidFrom(info3.getMaintenanceStart())
            .licenseServerLicenseValidUntil(info3.getMaintenanceEnd())
            .licenseServerLicenseValidFromShortest(info3.getSupportStart())
            .licenseServerLicenseValidUntilShortest(info3.getSupportEnd());
          break;
        case REMOTING:
          RemoteLicenseInfo remoteInfo = (RemoteLicenseInfo) info;
          builder
            .email(remoteInfo.getEmail())
            .guid(InstallationGuid.getInstallationGuid())
            .ide(remoteInfo.getOrganization())
            .licenseeName(remoteInfo.getComment())
            .licenseeOrganization(remoteInfo.getUserName())
            .licenseSource(remoteInfo.getSource2())
            .licenseSourceRemoting(true)
            .licenseType(remoteInfo.getOriginalType());
          break;
        default:
          LOG.info("Unexpected license source: {}", info.getSource());
          break;
      }
    }
    return builder.build();
  }

  private static String stripToServerBase(String toStrip) {
    while (toStrip.endsWith("/")) {
      toStrip = toStrip.substring(0, toStrip.length() - 1);
    }
    int ix = toStrip.lastIndexOf('/');
    if (ix >= 0) {
      toStrip = toStrip.substring(0, ix);
    }
    return toStrip;
  }

  private static void checkPropertyFileWritable() throws Licensing.ActivationException {
    try {
      RebelConf.getPropertyResolver().checkCanWritePropertyFile();
    } catch (Exception e) {
      LOG.errorEcho(e.getMessage());
      throw new Licensing.ActivationException(4, null);
    }
  }

  public static License findAndValidateLicenseFromSource(LicenseProvider source) {
    License info = License.createUnlicensed();
    try {
      info = source.load();
      if (info == null) {
        info = License.createUnlicensed();
        throw new LicensingException("No valid license found.");
      }
      if (info.hasError()) {
        return info;
      }
      LicenseValidator validator = new LicenseValidator();
      validator.check(info);
      info.withValid();
    } catch (LicensingException e) {
      info.withError(e);
    }
    return info;
  }
}
