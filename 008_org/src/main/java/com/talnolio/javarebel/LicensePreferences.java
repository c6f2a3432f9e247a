/*
 * A singleton view over a Preferences store in the preferred metadata directory. It holds the
 * offline lease, the eval string, the installation GUID, the first-install time and several change
 * timestamps. saveLease writes the lease fields in one PreferencesTransaction, and readLease reads
 * them back from one snapshot. Times are stored as epoch-millisecond strings and ID lists as
 * comma-joined strings. The mark methods set the change markers, and getLastChangeDate takes the
 * latest of them. DiffFileDates is built lazily and reads or seeds the eval string through this
 * instance.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicensingConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public final class LicensePreferences {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");
  private static final String JREBEL_DIR = "/jrebel";
  private static final String LEASE_ID_KEY = "lease_id";
  private final static String ORDER_ID_KEY = "order_id";
  private static final String LEASE_VALID_FROM_KEY = "lease_valid_from";
  private static final String LEASE_VALID_UNTIL_KEY = "lease_valid_until";
  private static final String LEASE_CLIENT_RANDOMNESS_KEY = "lease_client_randomness";
  private static final String LEASE_SERVER_RANDOMNESS_KEY = "lease_server_randomness";
  private static final String LEASE_SIGNATURE_KEY = "lease_signature";
  private static final String LEASE_LICENSE_COMPANY_KEY = "lease_license_company";
  private static final String LEASE_SERVER_GUID_KEY = "lease_server_guid";
  private static final String LEASE_SERVER_VERSION_KEY = "lease_server_version";
  private static final String LEASE_ZERO_IDS_KEY = "lease_zero_ids";
  private static final String LEASE_ACCOUNT_IDS_KEY = "lease_account_ids";
  private static final String LEASE_SEATPOOL_TYPE_KEY = "lease_seatpool_type";
  private static final String LEASE_EVALUATION_KEY = "lease_is_evaluation_license";
  private static final String LICENSE_VALID_FROM_KEY = "license_valid_from";
  private static final String LICENSE_VALID_UNTIL_KEY = "license_valid_until";

  private static final String kLicenseValidFromSortestPeriod = "license_valid_from_shortest";
  private static final String kLicenseValidUntilShortestPeriod = "license_valid_until_shortest";


  static private String kFirstInstallTimestampKey = "rebel.first.install.timestamp";
  private static String kInstallationGuidKey = "jr_installation_guid";
  private static String kActivationTimestampKey = "activationTimestamp";
  private static final String LS_URL_CHANGED_KEY = "ls_url.changed";
  private static final String LS_EMAIL_CHANGED_KEY = "ls_email.changed";
  private static final String LICENSE_SOURCE_CHANGED_KEY = "license_source.changed";
  private static final String BULK_STATISTICS_SENT_KEY = "bulk_statistics.sent";

  private static final String EVAL_STRING_KEY = "evalString";

  private static int LEASE_PERIOD_DAYS = 14;

  /**
   * Created when the class is initialized. InstallationGuid's static initializer reaches the store
   * through this instance.
   */
  private static LicensePreferences INSTANCE = new LicensePreferences();

  public static LicensePreferences getInstance() {
    return INSTANCE;
  }

  /**
   * This is the same directory where LicenseFileWriter places jrebel.lic.
   */
  private final Preferences preferences = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());

  private DiffFileDates diffFile;

  /**
   * Synchronized, so concurrent first calls build only one DiffFileDates. Building it may write
   * the eval string.
   */
  public final synchronized DiffFileDates getDiffFile() {
    if (diffFile == null) {
      diffFile = new DiffFileDates(this);
    }
    return diffFile;
  }

  public final OfflineLease readLease() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    // A lease id of -1 marks no stored lease, and the method returns null. A non-numeric value
    // throws NumberFormatException.
    Long leaseId = Long.valueOf(snapshot.get(LEASE_ID_KEY, "-1"));
    if (leaseId == -1) return null;

    // Missing lease bounds default to 0, which gives Calendars at the epoch rather than null.
    long leaseValidFrom = Long.valueOf(snapshot.get(LEASE_VALID_FROM_KEY, "0"));
    long leaseValidUntil = Long.valueOf(snapshot.get(LEASE_VALID_UNTIL_KEY, "0"));
    String company = snapshot.get(LEASE_LICENSE_COMPANY_KEY, null);
    String clientRandomness = snapshot.get(LEASE_CLIENT_RANDOMNESS_KEY, "");
    String serverRandomness = snapshot.get(LEASE_SERVER_RANDOMNESS_KEY, "");
    byte[] signature = snapshot.getBytes(LEASE_SIGNATURE_KEY, new byte[0]);
    String type = snapshot.get(ORDER_ID_KEY, null);
    String serverGuid = snapshot.get(LEASE_SERVER_GUID_KEY, null);
    String serverVersion = snapshot.get(LEASE_SERVER_VERSION_KEY, null);
    String zeroIds = snapshot.get(LEASE_ZERO_IDS_KEY);
    // A blank or absent value gives an empty list. "a,b" gives [a, b] in a fixed-size list.
    // Trailing empty parts are dropped by split.
    List<String> zeroIdList = StringUtils.isBlank(zeroIds) ? Collections.<String>emptyList() : Arrays.asList(zeroIds.split(","));
    String accountIds = snapshot.get(LEASE_ACCOUNT_IDS_KEY);
    List<String> accountIdList = StringUtils.isBlank(accountIds) ? Collections.<String>emptyList() : Arrays.asList(accountIds.split(","));
    String seatPoolType = snapshot.get(LEASE_SEATPOOL_TYPE_KEY);
    // An absent value, or anything other than "true" in any letter case, gives false.
    boolean isEvaluationLicense = Boolean.valueOf(snapshot.get(LEASE_EVALUATION_KEY));

    String licenseValidFrom = snapshot.get(LICENSE_VALID_FROM_KEY);
    String licenseValidUntil = snapshot.get(LICENSE_VALID_UNTIL_KEY);

    String licenseValidFromShortestPeriod = snapshot.get(kLicenseValidFromSortestPeriod);
    String licenseValidUntilShortestPeriod = snapshot.get(kLicenseValidUntilShortestPeriod);

    // License bounds are optional, unlike lease bounds: a missing key gives a null Calendar. A
    // stored value must parse as a long.
    Calendar licenseValidFromCalendar = licenseValidFrom == null ? null : CalendarUtil.toCalendar(Long.parseLong(licenseValidFrom));
    Calendar licenseValidUntilCalendar = licenseValidUntil == null ? null : CalendarUtil.toCalendar(Long.parseLong(licenseValidUntil));
    Calendar licenseValidFromShortestPeriodCalendar = licenseValidFromShortestPeriod == null ? null : CalendarUtil.toCalendar(Long.parseLong(licenseValidFromShortestPeriod));
    Calendar licenseValidUntilShortestPeriodCalendar = licenseValidUntilShortestPeriod == null ? null : CalendarUtil.toCalendar(Long.parseLong(licenseValidUntilShortestPeriod));
    Calendar leaseValidFromCalendar = CalendarUtil.toCalendar(leaseValidFrom);
    Calendar leaseValidUntilCalendar = CalendarUtil.toCalendar(leaseValidUntil);

    // The client id comes from the cached installation GUID. The company key comes back in through
    // the client-version field, which matches saveLease. The shortest-period keys become the
    // offline bounds.
    String activationGuid = InstallationGuid.getInstallationGuid();
    return new OfflineLease.Builder()
        .setClientId(activationGuid)
        .setClientName(LicensingConf.getLicenseEmail())
        .setClientVersion(company)
        .setLeaseId(leaseId)
        .setClientRandomness(clientRandomness)
        .setServerRandomness(serverRandomness)
        .setSignature(signature)
        .setLicenseType(type)
        .setValidFrom(leaseValidFromCalendar)
        .setValidUntil(leaseValidUntilCalendar)
        .setServerGuid(serverGuid)
        .setServerVersion(serverVersion)
        .setZeroIds(zeroIdList)
        .setSeatIds(accountIdList)
        .setSeatPoolType(seatPoolType)
        .setEvaluationLicense(isEvaluationLicense)
        .setLicenseValidFrom(licenseValidFromCalendar)
        .setLicenseValidUntil(licenseValidUntilCalendar)
        .setOfflineFrom(licenseValidFromShortestPeriodCalendar)
        .setOfflineUntil(licenseValidUntilShortestPeriodCalendar)
        .build();
  }

  /**
   * All fields go into one transaction that preferences.run applies. Lease id, validFrom and
   * validUntil must be non-null, or this throws before anything is written.
   */
  public final void saveLease(OfflineLease lease) {
    PreferencesTransaction transaction = new PreferencesTransaction();
    transaction.put(LEASE_ID_KEY, String.valueOf(lease.getLeaseId().longValue()));
    transaction.put(LEASE_VALID_FROM_KEY, String.valueOf(lease.getValidFrom().getTimeInMillis()));
    transaction.put(LEASE_VALID_UNTIL_KEY, String.valueOf(lease.getValidUntil().getTimeInMillis()));
    transaction.put(LEASE_CLIENT_RANDOMNESS_KEY, lease.getClientRandomness());
    transaction.put(LEASE_SERVER_RANDOMNESS_KEY, lease.getServerRandomness());
    transaction.put(LEASE_LICENSE_COMPANY_KEY, lease.getClientVersion());
    transaction.put(ORDER_ID_KEY, lease.getLicenseType());
    transaction.put(LEASE_SERVER_GUID_KEY, lease.getServerGuid());
    transaction.put(LEASE_SERVER_VERSION_KEY, lease.getServerVersion());
    // Empty or null ID lists are stored as null rather than as an empty string. readLease treats
    // both as an empty list.
    transaction.put(LEASE_ZERO_IDS_KEY, isNullOrEmpty(lease.getZeroIds()) ? null : StringUtils.join(lease.getZeroIds(), ","));
    transaction.put(LEASE_ACCOUNT_IDS_KEY, isNullOrEmpty(lease.getSeatIds()) ? null : StringUtils.join(lease.getSeatIds(), ","));
    transaction.put(LEASE_SEATPOOL_TYPE_KEY, lease.getSeatPoolType());
    transaction.put(LEASE_EVALUATION_KEY, String.valueOf(lease.isEvaluationLicense()));
    // Null license bounds are stored as null, which readLease turns back into null Calendars.
    transaction.put(LICENSE_VALID_FROM_KEY, formatEpochMillis(lease.getLicenseValidFrom()));
    transaction.put(LICENSE_VALID_UNTIL_KEY, formatEpochMillis(lease.getLicenseValidUntil()));
    transaction.putBytes(LEASE_SIGNATURE_KEY, lease.getSignature());
    preferences.run(transaction);
    LOG.info("Lease successfully persisted.");
  }

  private static String formatEpochMillis(Calendar calendar) {
    return calendar == null ? null : String.valueOf(calendar.getTimeInMillis());
  }

  private static boolean isNullOrEmpty(List<String> list) {
    return list == null || list.isEmpty();
  }

  public final void clearLease() {
    PreferencesTransaction transaction = new PreferencesTransaction();
    // Each lease key gets a null value in a single transaction, together with a license_type key
    // that is not written elsewhere in this class.
    transaction.putBytes(LEASE_ID_KEY, null);
    transaction.putBytes(LEASE_VALID_FROM_KEY, null);
    transaction.putBytes(LEASE_VALID_UNTIL_KEY, null);
    transaction.putBytes(LEASE_CLIENT_RANDOMNESS_KEY, null);
    transaction.putBytes(LEASE_SERVER_RANDOMNESS_KEY, null);
    transaction.putBytes(LEASE_LICENSE_COMPANY_KEY, null);
    transaction.putBytes(LEASE_SIGNATURE_KEY, null);
    transaction.putBytes("license_type", null);
    transaction.putBytes(ORDER_ID_KEY, null);
    transaction.putBytes(LEASE_SERVER_GUID_KEY, null);
    transaction.putBytes(LEASE_SERVER_VERSION_KEY, null);
    transaction.putBytes(LEASE_ZERO_IDS_KEY, null);
    transaction.putBytes(LEASE_ACCOUNT_IDS_KEY, null);
    transaction.putBytes(LEASE_SEATPOOL_TYPE_KEY, null);
    transaction.putBytes(LICENSE_VALID_FROM_KEY, null);
    transaction.putBytes(LICENSE_VALID_UNTIL_KEY, null);
    transaction.putBytes(LEASE_EVALUATION_KEY, null);
    preferences.run(transaction);
    LOG.info("Lease information removed.");
  }

  public final String getEvalString() {
    String evalString = preferences.get(EVAL_STRING_KEY, null);
    // The encoded evaluation data is logged only at trace level.
    LOG.trace("Evaluation data: {}", evalString);
    return evalString;
  }

  public final void setInstallationGuid(String guid) {
    LOG.trace("Replace installation GUID: {}", guid);
    // InstallationGuid.setInstallationGuid also checks this guard before it calls this method.
    if (guid == null || guid.isEmpty()) {
      LOG.warn("Replace installation GUID: unset. Installation GUID will not be updated.");
    } else {
      preferences.put(kInstallationGuidKey, guid);
    }
  }

  public final void setEvalString(String evalString) {
    preferences.put(EVAL_STRING_KEY, evalString);
  }

  public final String getInstallationGuid() {
    return preferences.get(kInstallationGuidKey);
  }

  private String getFirstInstallTimestamp() {
    return preferences.get(kFirstInstallTimestampKey);
  }

  private byte[] getInstallationGuidBytes() {
    return preferences.getBytes(kInstallationGuidKey);
  }

  @Deprecated
  private void clearPreferences() {
    preferences.clear();
  }

  @Deprecated
  private void removeInstallationGuid() {
    preferences.remove(kInstallationGuidKey);
  }

  public final void setActivationTimestamp(String timespamp) {
    preferences.put(kActivationTimestampKey, timespamp);
  }

  public final String getActivationTimestamp() {
    return preferences.get(kActivationTimestampKey);
  }

  public final void markLsUrlChanged() {
    preferences.putLong(LS_URL_CHANGED_KEY, System.currentTimeMillis());
  }

  public final void markLsEmailChanged() {
    // The stored time is the next local midnight, not now. A call at 15:30 stores 00:00 of the
    // following day. That marker therefore lies in the future until then, and getLastChangeDate
    // picks it as the maximum.
    Date tomorrow = DateUtils.addDays(new Date(), 1);
    Date tomorrowMorning = DateUtils.truncate(tomorrow, Calendar.DAY_OF_MONTH);
    preferences.putLong(LS_EMAIL_CHANGED_KEY, tomorrowMorning.getTime());
  }

  public final void markLicenseSourceChanged() {
    preferences.putLong(LICENSE_SOURCE_CHANGED_KEY, System.currentTimeMillis());
  }

  public final void setKeepOffline(boolean keepOffline) {
    preferences.put("licensing.ls.keep-offline", String.valueOf(keepOffline));
  }

  public final boolean isKeepOffline() {
    return preferences.getBoolean("licensing.ls.keep-offline", false);
  }

  public final boolean isAutoRenewOffline() {
    return preferences.getBoolean("ide.ls.autorenew-offline", false);
  }

  /**
   * Only missing markers are filled, all with the same current time, so existing markers keep
   * their values. Presence is tested with getBytes returning null.
   */
  public final void initChangeTimestamps() {
    long timestamp = System.currentTimeMillis();
    PreferencesTransaction transaction = new PreferencesTransaction();
    PreferencesSnapshot snapshot = preferences.snapshot();

    if (snapshot.getBytes(LS_URL_CHANGED_KEY) == null) transaction.putLong(LS_URL_CHANGED_KEY, timestamp);
    if (snapshot.getBytes(LS_EMAIL_CHANGED_KEY) == null) transaction.putLong(LS_EMAIL_CHANGED_KEY, timestamp);
    if (snapshot.getBytes(LICENSE_SOURCE_CHANGED_KEY) == null) transaction.putLong(LICENSE_SOURCE_CHANGED_KEY, timestamp);

    preferences.run(transaction);
  }

  public final void markBulkStatisticsSent() {
    preferences.putLong(BULK_STATISTICS_SENT_KEY, System.currentTimeMillis());
  }

  public final Date getLastChangeDate() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    long lsUrlChange = snapshot.getLong(LS_URL_CHANGED_KEY, 0L);
    long lsEmailChange = snapshot.getLong(LS_EMAIL_CHANGED_KEY, 0L);
    long licenseSourceChange = snapshot.getLong(LICENSE_SOURCE_CHANGED_KEY, 0L);
    long statisticsSentChange = snapshot.getLong(BULK_STATISTICS_SENT_KEY, 0L);
    // The result is the latest of the four markers. Missing ones count as 0, so with none set the
    // result is the epoch.
    long latestChange = Math.max(Math.max(lsUrlChange, lsEmailChange), Math.max(licenseSourceChange, statisticsSentChange));
    return new Date(latestChange);
  }

  public final void setBulkStats(boolean val) {
    preferences.put("license-server.bulk-stats", String.valueOf(val));
  }

  public final void activateXRebel() {
    preferences.put("activate-xrebel", "true");
  }

  public final void markDateUtilError() {
    preferences.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
  }

  /**
   * The GUID and first-install time are generated only when absent, and both are saved in one
   * transaction read against one snapshot.
   */
  public final void ensureInstallationIds() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    PreferencesTransaction transaction = new PreferencesTransaction();

    if (snapshot.get(kInstallationGuidKey) == null) {
      String guid = ActivationKeyCodec.generateGuid();
      transaction.put(kInstallationGuidKey, null, guid);
      LOG.info("Generated installation GUID is " + guid);
    }

    if (snapshot.get(kFirstInstallTimestampKey) == null) {
      // The first-install time is stored as an epoch-millisecond string, which
      // getFirstInstallTimestamp returns.
      String timestamp = String.valueOf(System.currentTimeMillis());
      transaction.put(kFirstInstallTimestampKey, null, timestamp);
      LOG.info("Generated first install timestamp:" + timestamp);
    }

    try {
      preferences.run(transaction);
    }
    catch (PreferencesTransaction.TransactionAbortedException e) {
      // An aborted transaction is logged and swallowed, so neither value from this call is saved.
      // Callers such as InstallationGuid re-read the store afterward.
      LOG.warn("failed to save new guid due to concurrent modification", e);
    }
  }

  public final boolean hasBulkStatsConsent() {
    // Consent is looked up in this same preferences store.
    return MetricsConsentUtil.hasGivenConsent(preferences);
  }
}
