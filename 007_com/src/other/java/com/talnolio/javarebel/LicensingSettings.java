/*
 * Reads and writes licensing state in a Preferences store under the preferred metadata directory:
 * a cached license-server lease, evaluation data, the installation GUID, an activation timestamp,
 * several flags and the times of recent configuration changes. saveLease writes all lease fields
 * in one PreferencesTransaction and loadLease reads them back from a single snapshot, so the key
 * names and their string encodings must stay in step between the two; clearLease removes them in
 * one transaction too. getLastChangeDate combines the timestamps that the mark methods and
 * initChangeTimestamps record.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.ConfigLocations;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * Proxy class for the Rebel Preferences.
 */
public final class LicensingSettings {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");
  /**
   * One store shared by every method, created once when the class is initialized.
   */
  private static final Preferences preferences = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());

  private static final String JREBEL_DIR = "/jrebel";

  // Lease keys
  private static final String LEASE_ID_KEY = "lease_id";
  private static final String ORDER_ID_KEY = "order_id";
  private static final String LEASE_VALID_FROM_KEY = "lease_valid_from";
  private static final String LEASE_VALID_UNTIL_KEY = "lease_valid_until";
  private static final String LEASE_CLIENT_RANDOMNESS_KEY = "lease_client_randomness";
  private static final String LEASE_SERVER_RANDOMNESS_KEY = "lease_server_randomness";
  private static final String LEASE_SIGNATURE_KEY = "lease_signature";
  private static final String LEASE_LICENSE_COMPANY_KEY = "lease_license_company";

  // Lease extra keys
  private static final String LEASE_SERVER_GUID_KEY = "lease_server_guid";
  private static final String LEASE_SERVER_VERSION_KEY = "lease_server_version";
  private static final String LEASE_ZERO_IDS_KEY = "lease_zero_ids";
  private static final String LEASE_ACCOUNT_IDS_KEY = "lease_account_ids";
  private static final String LEASE_SEATPOOL_TYPE_KEY = "lease_seatpool_type";
  private static final String LEASE_IS_EVALUATION_KEY = "lease_is_evaluation_license";
  private static final String LICENSE_VALID_FROM_KEY = "license_valid_from";
  private static final String LICENSE_VALID_UNTIL_KEY = "license_valid_until";
  private static String FIRST_INSTALL_TIMESTAMP_KEY = "rebel.first.install.timestamp";
  private static String INSTALLATION_GUID_KEY = "jr_installation_guid";
  private static String ACTIVATION_TIMESTAMP_KEY = "activationTimestamp";
  // Key to store evaluation data
  private static final String EVAL_STRING_KEY = "evalString";
  private static final String LS_URL_CHANGED_KEY = "ls_url.changed";
  private static final String LS_EMAIL_CHANGED_KEY = "ls_email.changed";
  private static final String LICENSE_SOURCE_CHANGED_KEY = "license_source.changed";
  private static final String BULK_STATISTICS_SENT_KEY = "bulk_statistics.sent";

  public static Lease loadLease() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    // A missing lease id falls back to -1, which means no lease is stored; a stored value that is
    // not a number throws NumberFormatException.
    long id = Long.valueOf(snapshot.get(LEASE_ID_KEY, "-1"));
    if (id == -1) {
      return null;
    }
    // Missing validity bounds default to 0, which gives calendars set to the epoch rather than
    // null.
    long validFi = Long.valueOf(snapshot.get(LEASE_VALID_FROM_KEY, "0"));
    long validUntilMillis = Long.valueOf(snapshot.get(LEASE_VALID_UNTIL_KEY, "0"));
    String company = snapshot.get(LEASE_LICENSE_COMPANY_KEY, null);
    String clientRandomness = snapshot.get(LEASE_CLIENT_RANDOMNESS_KEY, "");
    String serverRandomness = snapshot.get(LEASE_SERVER_RANDOMNESS_KEY, "");
    // The signature is kept as raw bytes, unlike the other lease fields, which are stored as
    // strings.
    byte[] signature = snapshot.getBytes(LEASE_SIGNATURE_KEY, new byte[0]);
    String orderId = snapshot.get(ORDER_ID_KEY, null);
    String serverGuid = snapshot.get(LEASE_SERVER_GUID_KEY, null);
    String serverVersion = snapshot.get(LEASE_SERVER_VERSION_KEY, null);
    String zeroIdsStr = snapshot.get(LEASE_ZERO_IDS_KEY);
    // Ids are stored comma-joined, so "a,b" reads back as [a, b]; a blank or missing value becomes
    // an empty list.
    List<String> zeroIds = StringUtils.isBlank(zeroIdsStr) ? Collections.<String>emptyList() : Arrays.asList(zeroIdsStr.split(","));
    String accountIdsStr = snapshot.get(LEASE_ACCOUNT_IDS_KEY);
    List<String> accountIds = StringUtils.isBlank(accountIdsStr) ? Collections.<String>emptyList() : Arrays.asList(accountIdsStr.split(","));
    String seatPoolType = snapshot.get(LEASE_SEATPOOL_TYPE_KEY);
    // Boolean.valueOf gives false for null and for anything other than "true" in any letter case.
    boolean evaluationLicense = Boolean.valueOf(snapshot.get(LEASE_IS_EVALUATION_KEY));

    String licenseValidFrom = snapshot.get(LICENSE_VALID_FROM_KEY);
    String licenseValidUntil = snapshot.get(LICENSE_VALID_UNTIL_KEY);

    // These hold epoch milliseconds written by formatTimestamp; when a key is absent the calendar
    // stays null instead of falling back to the epoch.
    Calendar issuedAtCal = licenseValidFrom == null ? null : CalendarUtil.calendarFromMillis(Long.parseLong(licenseValidFrom));
    Calendar renewalDateCal = licenseValidUntil == null ? null : CalendarUtil.calendarFromMillis(Long.parseLong(licenseValidUntil));

    Calendar validFrom = CalendarUtil.calendarFromMillis(validFi);
    Calendar validUntil = CalendarUtil.calendarFromMillis(validUntilMillis);

    // Email and client id come from the current configuration, not from the store. The other
    // fields mirror saveLease: the seat id is kept under the company key, the client GUID under
    // the order id key and the server ids under the account ids key.
    return new Lease.Builder()
       .setEmail(ClientIdentity.getEmail())
       .setVerifySignature(true)
       .setClientId(ConfigLocations.getClientId())
       .setLeaseId(id)
       .setClientRandomness(clientRandomness)
       .setServerRandomness(serverRandomness)
       .setSignature(signature)
       .setSeatId(company)
       .setClientGuid(orderId)
       .setValidFrom(validFrom)
       .setValidUntil(validUntil)
       .setServerGuid(serverGuid)
       .setServerVersion(serverVersion)
       .setZeroIds(zeroIds)
       .setServerIds(accountIds)
       .setSeatPoolType(seatPoolType)
       .setEvaluationLicense(evaluationLicense)
       .setIssuedAt(issuedAtCal)
       .setRenewalDate(renewalDateCal)
       .build();
  }

  public static void saveLease(Lease lease) {
    PreferencesTransaction t = new PreferencesTransaction();

    // The lease id and both validity calendars must be non-null, or this throws before the
    // transaction is run and nothing is written.
    t.put(LEASE_ID_KEY, String.valueOf(lease.getLeaseId().longValue()));
    t.put(LEASE_VALID_FROM_KEY, String.valueOf(lease.getValidFrom().getTimeInMillis()));
    t.put(LEASE_VALID_UNTIL_KEY, String.valueOf(lease.getValidUntil().getTimeInMillis()));
    t.put(LEASE_CLIENT_RANDOMNESS_KEY, lease.getClientRandomness());
    t.put(LEASE_SERVER_RANDOMNESS_KEY, lease.getServerRandomness());
    t.put(LEASE_LICENSE_COMPANY_KEY, lease.getSeatId());
    t.put(ORDER_ID_KEY, lease.getClientGuid());

    t.put(LEASE_SERVER_GUID_KEY, lease.getServerGuid());
    t.put(LEASE_SERVER_VERSION_KEY, lease.getServerVersion());
    // Empty and null lists are both written as null, and loadLease reads either one back as an
    // empty list.
    t.put(LEASE_ZERO_IDS_KEY, isNullOrEmpty(lease.getZeroIds()) ? null : StringUtils.join(lease.getZeroIds(), ","));
    t.put(LEASE_ACCOUNT_IDS_KEY, isNullOrEmpty(lease.getServerIds()) ? null : StringUtils.join(lease.getServerIds(), ","));
    t.put(LEASE_SEATPOOL_TYPE_KEY, lease.getSeatPoolType());
    t.put(LEASE_IS_EVALUATION_KEY, String.valueOf(lease.isEvaluationLicense()));
    // can be null
    t.put(LICENSE_VALID_FROM_KEY, formatTimestamp(lease.getIssuedAt()));
    t.put(LICENSE_VALID_UNTIL_KEY, formatTimestamp(lease.getRenewalDate()));
    t.putBytes(LEASE_SIGNATURE_KEY, lease.getSignature());
    // The queued puts reach the store only through this call; nothing is written before it.
    preferences.run(t);

    log.info("Lease successfully persisted.");
  }

  private static String formatTimestamp(Calendar cal) {
    return cal == null ? null : String.valueOf(cal.getTimeInMillis());
  }

  private static boolean isNullOrEmpty(List<String> list) {
    return list == null || list.isEmpty();
  }

  public static void clearLease() {
    PreferencesTransaction t = new PreferencesTransaction();

    // Clears every key saveLease writes, plus license_type; evaluation data, the installation
    // GUID, the activation timestamp and the change timestamps are left in place.
    t.putBytes(LEASE_ID_KEY, null);
    t.putBytes(LEASE_VALID_FROM_KEY, null);
    t.putBytes(LEASE_VALID_UNTIL_KEY, null);
    t.putBytes(LEASE_CLIENT_RANDOMNESS_KEY, null);
    t.putBytes(LEASE_SERVER_RANDOMNESS_KEY, null);
    t.putBytes(LEASE_LICENSE_COMPANY_KEY, null);
    t.putBytes(LEASE_SIGNATURE_KEY, null);
    t.putBytes("license_type", null);
    t.putBytes(ORDER_ID_KEY, null);

    t.putBytes(LEASE_SERVER_GUID_KEY, null);
    t.putBytes(LEASE_SERVER_VERSION_KEY, null);
    t.putBytes(LEASE_ZERO_IDS_KEY, null);
    t.putBytes(LEASE_ACCOUNT_IDS_KEY, null);
    t.putBytes(LEASE_SEATPOOL_TYPE_KEY, null);

    t.putBytes(LICENSE_VALID_FROM_KEY, null);
    t.putBytes(LICENSE_VALID_UNTIL_KEY, null);
    t.putBytes(LEASE_IS_EVALUATION_KEY, null);
    preferences.run(t);

    log.info("Lease information removed.");
  }

  public static String getEvalString() {
    String value = preferences.get(EVAL_STRING_KEY, null);
    log.trace("Evaluation data: {}", value);
    return value;
  }

  public static void setInstallationGuid(String installationGuid) {
    log.trace("Replace installation GUID: {}", installationGuid);
    preferences.put(INSTALLATION_GUID_KEY, installationGuid);
  }

  public static void setEvalString(String value) {
    preferences.put(EVAL_STRING_KEY, value);
  }

  public static String getInstallationGuid() {
    return preferences.get(INSTALLATION_GUID_KEY);
  }



  private static String getFirstInstallTimestamp() {
    return preferences.get(FIRST_INSTALL_TIMESTAMP_KEY);
  }

  private static byte[] getInstallationGuidBytes() {
    return preferences.getBytes(INSTALLATION_GUID_KEY);
  }

  @Deprecated
  private static void clearAllPreferences() {
    preferences.clear();
  }

  @Deprecated
  private static void removeInstallationGuid() {
    preferences.remove(INSTALLATION_GUID_KEY);
  }

  public static void setActivationTimestamp(String responseDate) {
    preferences.put(ACTIVATION_TIMESTAMP_KEY, responseDate);
  }

  public static String getActivationTimestamp() {
    return preferences.get(ACTIVATION_TIMESTAMP_KEY);
  }

  public static void markLsUrlChanged() {
    // Records the current instant, which getLastChangeDate later compares with the other change
    // timestamps.
    preferences.putLong(LS_URL_CHANGED_KEY, System.currentTimeMillis());
  }

  public static void markLsEmailChanged() {
    // Records the start of the next local day, not the current instant. Called at 15:00 on one
    // day, it stores the midnight that begins the following day, so getLastChangeDate can report a
    // time in the future until that day arrives.
    Date tomorrow = DateUtils.addDays(new Date(), 1);
    Date tomorrowStart = DateUtils.truncate(tomorrow, Calendar.DATE);
    preferences.putLong(LS_EMAIL_CHANGED_KEY, tomorrowStart.getTime());
  }

  public static void markLicenseSourceChanged() {
    preferences.putLong(LICENSE_SOURCE_CHANGED_KEY, System.currentTimeMillis());
  }

  public static void setLicensingKeepOffline(boolean val) {
    // Stored as the string "true" or "false"; isLicensingKeepOffline reads it back and gives false
    // when the key is unset.
    preferences.put("licensing.ls.keep-offline", String.valueOf(val));
  }

  public static boolean isLicensingKeepOffline() {
    return preferences.getBoolean("licensing.ls.keep-offline", false);
  }

  public static boolean isAutoRenewOffline() {
    return preferences.getBoolean("ide.ls.autorenew-offline", false);
  }

  public static void initChangeTimestamps() {
    long now = System.currentTimeMillis();
    PreferencesTransaction t = new PreferencesTransaction();
    PreferencesSnapshot snapshot = preferences.snapshot();
    // Only keys that were never set receive the current time, so existing change dates survive
    // repeated calls; all three use the same now value.
    if (snapshot.getBytes(LS_URL_CHANGED_KEY) == null) {
      t.putLong(LS_URL_CHANGED_KEY, now);
    }
    if (snapshot.getBytes(LS_EMAIL_CHANGED_KEY) == null) {
      t.putLong(LS_EMAIL_CHANGED_KEY, now);
    }
    if (snapshot.getBytes(LICENSE_SOURCE_CHANGED_KEY) == null) {
      t.putLong(LICENSE_SOURCE_CHANGED_KEY, now);
    }
    preferences.run(t);
  }

  public static void markBulkStatisticsSent() {
    preferences.putLong(BULK_STATISTICS_SENT_KEY, System.currentTimeMillis());
  }

  public static Date getLastChangeDate() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    long a = snapshot.getLong(LS_URL_CHANGED_KEY, 0L);
    long b = snapshot.getLong(LS_EMAIL_CHANGED_KEY, 0L);
    long c = snapshot.getLong(LICENSE_SOURCE_CHANGED_KEY, 0L);
    long d = snapshot.getLong(BULK_STATISTICS_SENT_KEY, 0L);
    // The latest of the four timestamps; when none is stored the result is Date(0), the epoch.
    long max = Math.max(Math.max(a, b), Math.max(c, d));
    return new Date(max);
  }

  public static void setBulkStatsEnabled(boolean enabled) {
    preferences.put("license-server.bulk-stats", String.valueOf(enabled));
  }

  public static void markXRebelActivated() {
    preferences.put("activate-xrebel", "true");
  }

  public static void markDateUtilError() {
    // Stores the current epoch milliseconds as a string, unlike the mark methods above, which use
    // putLong.
    preferences.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
  }

}
