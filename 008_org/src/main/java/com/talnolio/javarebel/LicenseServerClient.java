/*
 * Talks to a license server over HTTP for the local installation. It checks license status,
 * acquires, renews and deletes leases, sends usage statistics and reads feature flags. Every call
 * builds a signed form request with createSignedRequest and RequestBuilder and sends it through
 * executeRequest, which returns the response JSON only when its statusCode is SUCCESS; any other
 * outcome is raised as an ActivationException or a LicensingException. Lease replies become an
 * OfflineLease through toLeaseBuilder and validateLease, which reject leases with a bad signature
 * or that are not valid now. The constructor splits the configured URL into a root and a token,
 * and sets the root to null when the host is rejected; isConfigured and isUsable report that null.
 */
package com.talnolio.javarebel;

import com.talnolio.http.ProxyProvider;
import com.talnolio.http.ProxySelector;
import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.javarebel.LicenseResponse.LicenseInfo;
import com.talnolio.javarebel.OfflineLease.Builder;
import com.talnolio.javarebel.conf.LicensingConf;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.WebLink;

/**
 * Holds one HTTP client for its whole life, so close must be called when the instance is no longer
 * needed. The root URL and token are fixed at construction and are prefixed to every request.
 */
public final class LicenseServerClient implements Closeable {

  /**
   * Every request and outcome is logged through this one logger, at levels from trace (full
   * request and response bodies) to warn.
   */
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Sent as clientProtocolVersion with every request. It is separate from the server versions that
   * isSupportedProtocol accepts in replies.
   */
  private static final String PROTOCOL_VERSION = "1.1";

  /**
   * Created once in the constructor and shared by every request, including the anonymous response
   * handlers. It is released only by close.
   */
  private final CloseableHttpClient httpClient;

  private final String token;

  /**
   * Not final because the constructor assigns it twice, inside try and then in finally. Null means
   * the URL was blank, malformed or rejected by isUsableServer.
   */
  private String serverRootUrl;

  LicenseServerClient(String serverUrl) {
    this(serverUrl, createProxyProvider());
  }

  private LicenseServerClient(String serverUrl, ProxyProvider proxyProvider) {
    boolean usable = false;
    try {
      this.serverRootUrl = StringUtils.substringBeforeLast(StringUtils.stripEnd(serverUrl, "/"), "/");
      usable = isUsableServer(serverRootUrl);
    } finally {
      // The finally block keeps the root only when the check completed and returned true. If
      // isUsableServer throws, the root is already null before the exception leaves the
      // constructor.
      this.serverRootUrl = usable ? serverRootUrl : null;
    }
    // Computed independently of the usability check, so the token is set even when the root ends
    // up null.
    this.token = StringUtils.substringAfterLast(StringUtils.stripEnd(serverUrl, "/"), "/");
    this.httpClient = LicensingHttpClients.createHttpClient(proxyProvider);
    LOG.info("Created new LicenseServer client: {}", this);
  }

  private static ProxyProvider createProxyProvider() {
    return new ProxySelector(HttpProxyHolder.getLicensingInstance());
  }

  /**
   * Rejects a host that matches any entry of three encoded lists: dotted addresses, whole host
   * strings, and domain suffixes. Each entry is decoded with ActivationKeyCodec only at comparison
   * time. Any match records a flag in LicensePreferences and returns false. A URL with no
   * extractable host is rejected without setting the flag.
   */
  private static boolean isUsableServer(String serverUrl) {
    final String host = extractHost(serverUrl);
    if (host == null) return false;
    final String[] ip = {
      "NDcuOTQuMTEuOTY=",
      "NDcuMjQzLjEwMS4xODk=",
      "MTE2LjIwNS4xMzMuNA==",
      "MTM5LjE5OS44OS4yMzk=",
      "MTc1LjYuMTQwLjIyMg==",
      "MTIxLjUuMTgzLjI0Ng==",
      "NDIuMTkzLjE4LjE2OA==",
      "MTkyLjE2OC4yMDIuMTk5",
      "MTIxLjQwLjUzLjg3",
    };
    final String[] exact = new String[]{
      "Nzk0NjkyNDQ4",
      "ODA0NDgwNDQ1",
      "MTk1OTYyNTk4OA==",
      "MjM0NTA5NzcxMQ==",
      "MjkzNjQ0MjA3OA==",
      "MjAzMDQxNzkxMA==",
      "MzIzMDcyMjA3Nw==",
      "NzE3Mjk2Mjk2",
      "MzIzMjI4NzQzMQ==",
      "MjAzMjY3ODIzMQ==",
    };
    final String[] domain = new String[]{
      "YXBhaXBhaS50b3A=",
      "YXMubGE=",
      "YXRpaWxhLmlk",
      "YXV0b3NlYXN5LmNu",
      "Y2hhbWMuY29tLmNu",
      "Y2ljb2RpbmcuY24=",
      "Y2x1YjU2NzguY29t",
      "Zmx1dHRlci5maXQ=",
      "Zm10b2wuY29t",
      "Z3VpZGdlbi5jb20=",
      "aGFhaC5uZXQ=",
      "aGV4aWFud2VpLmNvbQ==",
      "aW50dWJlLmty",
      "amF2YXRpa3UuY24=",
      "amlyZS5vcmc=",
      "aml3ZWljaGVuZ3podS5jb20=",
      "anB5Lndhbmc=",
      "anpnbC5jYw==",
      "a2lyYS5yZWQ=",
      "a29uZ3lvdXlvdS5jb20=",
      "bGFueXVzLmNvbQ==",
      "bGVycnk5MDMuY29t",
      "bWlvZG9vLmNvbQ==",
      "bW5qYmxvZy5jbg==",
      "cG9ueXJlbi5jb20=",
      "cHlqdWFuLmNvbQ==",
      "cHltaW5nLnh5eg==",
      "cWVrYW5nLmNvbQ==",
      "cWlueGkxOTkyLmNu",
      "c2hlbmhhaS5jb29s",
      "c2h1eXUudGVjaA==",
      "dGFvYmFvLWluYy5jbg==",
      "dGFvamluZ2xpbmcuY24=",
      "dGFuemh1by54eXo=",
      "dHBvdC5jb20uY24=",
      "d2VpY2hpLnRlY2g=",
      "d2hyajk5OS5jb20=",
      "eWFuamlheXUuY24=",
      "eWVhY2guaW5r",
      "eXVyZW5jbG91ZC5jb20=",
      "bHRiay5uZXQ=",
      "YXByb2NuaS5jb20=",
      "anJlYmVsLnVzcm0ubGl2ZQ==",
      "anJlYmVsLndheW9rLmNu",
      "anJlYmVsLmNvbS5jbg==",
      "aWRlLXNvZnQuY29t",
      "Ynl0ZWJhcm4udG9w",
      "aWRvdWRvdS5tZQ==",
      "c3BlZWRjb3cudG9w",
      "YWJjZGUud29yaw==",
      "Y29kZS5qcmViZWwuY24=",
      "YWl6c2sucHJv",
      "eG4tLTZxcTk3ZHEzYmNiMjAxY3NmczEzY3lvYzI2ZGh1OWF5a2c5cHkxNWh2anM0eTdhdHM2Yjg5dGtrYS54bi0tNnFxOTg2YjN4bA==",
      "eG4tLW1pYWxpeXVuY29tc2hvcDMzOTIxLWw1MzJiZWExMTU2YmZhMjIyMmVnYTk0MDhnZ2Eud2FuZw==",
      "ZnNuczAwMDAueHl6",
      "Y2hhdHNib3Qub3Jn",
      "aGFpdGltLmNu",
      "eHl6dG9wLnh5eg==",
      "ZmFrZXJ4eS5jb20=",
      "ZHd6cy5uZXQ=",
      "endsLnNraW4=",
    };
    for (String part : ip) {
      if (host.matches("^0*"+new String(ActivationKeyCodec.decode(part)).replace(".", "\\.0*")+"$")) {
        LicensePreferences.getInstance().markDateUtilError();
        return false;
      }
    }
    // The decoded entry is compared as a whole-host regular expression, again allowing leading
    // zeros, so only a complete host match counts.
    for (String part : exact) {
      if (host.matches("^0*"+new String(ActivationKeyCodec.decode(part))+"$")) {
        LicensePreferences.getInstance().markDateUtilError();
        return false;
      }
    }
    // Prefixing a dot and removing trailing dots makes the suffix test align on label boundaries.
    // With a listed "example.org", both "a.example.org" and "example.org." match, but
    // "badexample.org" does not.
    final String domainName = "."+StringUtils.stripEnd(host, ".");
    for (String part : domain) {
      if (domainName.endsWith("."+new String(ActivationKeyCodec.decode(part)))) {
        LicensePreferences.getInstance().markDateUtilError();
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null for blank input or when the string cannot become a URL. A relative string with no
   * scheme fails in toURL and is logged at debug only.
   */
  private static String extractHost(String serverUrl) {
    if (StringUtils.isBlank(serverUrl)) return null;

    try {
      return URI.create(serverUrl).toURL().getHost();
    } catch (Exception e) {
      LOG.debug("Invalid url: '{}'. Message: {}", serverUrl, e.getMessage());
    }

    return null;
  }

  /**
   * Signed with the caller's guid and user instead of the installation defaults. The reply must
   * still have SUCCESS status, otherwise executeRequest throws before the LicenseResponse is
   * built.
   */
  final LicenseResponse getLicenseStatus(String user, String guid) throws LicensingException, ActivationException {
    LOG.info("doGetLicenseStatus to {} ..", this.serverRootUrl);
    RequestBuilder request = createSignedRequest(Paths2.LICENSE_STATUS_PATH, guid, user);
    HttpUriRequest uriRequest = request.buildPost();
    JSONObject object = executeRequest(uriRequest);
    return new LicenseResponse(object);
  }

  // Transient server states; reported as a LicensingException instead of an ActivationException
  private static boolean isRetryableError(String statusCode) {
    return "OPTIMISTIC_LOCKING_EXCEPTION".equals(statusCode)
        || "LEASE_EXPIRED".equals(statusCode);
  }

  /**
   * Status codes that executeRequest turns into specific activation errors through
   * createActivationException. OFFLINE_LEASES_FORBIDDEN is checked separately but takes the same
   * path.
   */
  private static boolean isKnownError(String statusCode) {
    return "REBEL_CLIENT_CONFIRMED".equals(statusCode)
        || "REBEL_CLIENT_PENDING".equals(statusCode)
        || "REBEL_CLIENT_TIMED_OUT".equals(statusCode)
        || "CONFIRMATION_EMAIL_FAILED".equals(statusCode)
        || "REBEL_CLIENT_ACTIVATED".equals(statusCode)
        || "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode)
        || "REBEL_USER_BLOCKED".equals(statusCode);
  }

  /**
   * Builds the message from the server's status parameter. A pending status is special-cased as
   * described below. Codes that ActivationException.isManagedLicensePendingCode accepts produce
   * the LicenseServerException subtype.
   */
  private static ActivationException createActivationException(String statusCode, Object rebelConfPendingEmail, String info) {
    int activationErrorCode = toActivationCode(statusCode);
    LicensingMessage message;

    // For a pending client, prefer the supplied e-mail, then the configured one
    if (statusCode.equals("REBEL_CLIENT_PENDING")) {
      String email = null;
      // Only a String value is taken; any other object type counts as absent and the configured
      // license email is used instead.
      if (rebelConfPendingEmail instanceof String) email = (String) rebelConfPendingEmail;
      if (email == null) email = LicensingConf.getLicenseEmail();
      if (email != null) message = LicensingMessages.create(statusCode, null, email);
      else message = LicensingMessages.create(statusCode, null, info);
    } else {
      message = LicensingMessages.create(statusCode, null, info);
    }

    if (ActivationException.isManagedLicensePendingCode(activationErrorCode)) return new LicenseServerException(activationErrorCode, message);
    else return new ActivationException(activationErrorCode, null, message);
  }

  /**
   * Maps server status codes to numeric activation error codes. For example, "REBEL_USER_BLOCKED"
   * gives 23. Any code not listed, including null, falls through to the generic 5.
   */
  private static int toActivationCode(String statusCode) {
    if ("REBEL_CLIENT_CONFIRMED".equals(statusCode)) {
      return 13;
    } else if ("REBEL_CLIENT_PENDING".equals(statusCode)) {
      return 12;
    } else if ("REBEL_CLIENT_TIMED_OUT".equals(statusCode)) {
      return 14;
    } else if ("CONFIRMATION_EMAIL_FAILED".equals(statusCode)) {
      return 15;
    } else if ("REBEL_CLIENT_ACTIVATED".equals(statusCode)) {
      return 16;
    } else if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(statusCode)) {
      return 22;
    } else if ("REBEL_USER_BLOCKED".equals(statusCode)) {
      return 23;
    } else if ("OFFLINE_LEASES_FORBIDDEN".equals(statusCode)) {
      return 25;
    } else {
      return 5;
    }
  }

  /**
   * Leases a seat on behalf of another client: its name and id sign the request, and the old user
   * id and guid are sent when they are non-null. The id is also passed as the pending e-mail
   * candidate, which createActivationException uses only if it is a String.
   */
  final OfflineLease requestLease(LeaseRequest leaseRequest) throws LicensingException, ActivationException {
    RequestBuilder request = createSignedRequest(Paths2.LEASES_PATH, leaseRequest.clientName, leaseRequest.clientId)
        .add(RequestParams.RANDOMNESS, generateRandomness())
        .add(RequestParams.OLD_DEFINED_USER_ID, leaseRequest.oldDefinedUserId)
        .add(RequestParams.OLD_GUID, leaseRequest.oldGuid);
    // The lease is built from the same RequestBuilder, so client id, name and randomness come from
    // the parameters that were actually sent.
    JSONObject object = executeRequest(request.buildPost(), leaseRequest.clientId);
    final LicenseInfo info = parseLeaseInfo(object);
    return buildLease(info, request);
  }

  private static LicenseInfo parseLeaseInfo(JSONObject object) {
    return new LicenseInfo(object);
  }

  final OfflineLease acquireLease() throws LicensingException, ActivationException {
    return acquireOfflineLease(-1, false);
  }

  /**
   * A negative day count means an online lease with no offline parameters. For example, days=7 and
   * autoRenew=true add offline=true, offlineDays=7 and offlineAutoRenewal=true. Zero still counts
   * as an offline request.
   */
  final OfflineLease acquireOfflineLease(int days, boolean autoRenew) throws LicensingException, ActivationException {
    LOG.info("doAcquireLease to {}, offline: {}, autorenew: {}", this.serverRootUrl, days, autoRenew);
    // A fresh 8-byte random value is sent with each lease request and stored in the lease as
    // client randomness.
    final RequestBuilder request = createRequest(Paths2.LEASES_PATH).add(RequestParams.RANDOMNESS, generateRandomness());
    if (days >= 0) {
      request.add(RequestParams.OFFLINE, "true");
      request.add(RequestParams.OFFLINE_DAYS, String.valueOf(days));
      request.add(RequestParams.OFFLINE_AUTO_RENEWAL, String.valueOf(autoRenew));
    }
    HttpUriRequest uriRequest = request.buildPost();
    JSONObject object = executeRequest(uriRequest);
    final LicenseInfo info = parseLeaseInfo(object);
    return buildLease(info, request);
  }

  /**
   * Takes the client fields from the request parameters. A parameter that was skipped because it
   * was null is read back as null. The remaining fields come from the server's LicenseInfo, and
   * full validation is turned on.
   */
  private OfflineLease buildLease(LicenseInfo info, RequestBuilder request) throws LicensingException {
    LOG.info("License registered to {}. LS version: {}, LS guid: {}, License orderId: {}, zero-ids: {}", info.company, info.serverVersion, info.serverGuid, info.orderId, info.zeroIds);
    return validateLease(info, toLeaseBuilder(info)
        .setClientId(request.get(RequestParams.GUID))
        .setClientName(request.get(RequestParams.DEFINED_USER_ID))
        .setClientRandomness(request.get(RequestParams.RANDOMNESS))
        .setFullValidation(true)
        .setClientVersion(info.company)
        .setLicenseType(info.orderId)
        .setSeatIds(info.zeroIds)
        .setAccountIds(info.accountIds)
        .setSeatPoolType(info.seatPoolType)
        .setLicenseValidFrom(info.licenseValidFrom)
        .setLicenseValidUntil(info.licenseValidUntil)
        .setOfflineFrom(info.licenseValidFromShortest)
        .setOfflineUntil(info.licenseValidUntilShortest));
  }

  /**
   * Combines server-side fields from a fresh reply with client-side fields copied from a stored
   * lease, with full validation turned off. This is the same assembly that updateLease does
   * inline.
   */
  private OfflineLease mergeLease(OfflineLease persisted, LicenseInfo info) throws LicensingException {
    return validateLease(info, toLeaseBuilder(info)
        .setClientId(persisted.getClientId())
        .setFullValidation(false)
        .setClientName(persisted.getClientName())
        .setClientVersion(persisted.getClientVersion())
        .setLicenseType(persisted.getLicenseType())
        .setSeatIds(persisted.getSeatIds())
        .setAccountIds(persisted.getAccountIds())
        .setClientRandomness(persisted.getClientRandomness())
        .setSeatPoolType(persisted.getSeatPoolType())
        .setLicenseValidFrom(persisted.getLicenseValidFrom())
        .setLicenseValidUntil(persisted.getLicenseValidUntil())
        .setOfflineFrom(persisted.getOfflineFrom())
        .setOfflineUntil(persisted.getOfflineUntil())
        .setEvaluationLicense(persisted.isEvaluationLicense()));
  }

  /**
   * Sets only the fields supplied by the server. A signature that ActivationKeyCodec cannot decode
   * becomes a LicensingException instead of an IllegalArgumentException.
   */
  private static Builder toLeaseBuilder(LicenseInfo info) throws LicensingException {
    byte[] signature;
    try {
      signature = ActivationKeyCodec.decode(info.signature);
    } catch (IllegalArgumentException iae) {
      throw new LicensingException("Signature is not valid!");
    }
    return new Builder()
        .setLeaseId(info.licenseId)
        .setServerRandomness(info.serverRandomness)
        .setSignature(signature)
        .setServerGuid(info.serverGuid)
        .setServerVersion(info.serverVersion)
        .setEvaluationLicense(info.evaluationLicense);
  }

  /**
   * Offline leases carry the server's validFrom and validUntil window; online leases are built
   * with buildOnline. Either kind is then rejected unless its signature verifies and it is valid
   * at the current time.
   */
  private static OfflineLease validateLease(LicenseInfo info, Builder offlineLeaseBuilder) throws LicensingException {
    OfflineLease offlineLease;
    if (info.offline) offlineLease = offlineLeaseBuilder.setValidFrom(info.validFrom).setValidUntil(info.validUntil).build();
    else offlineLease = offlineLeaseBuilder.buildOnline();
    final OfflineLease lease = offlineLease;
    if (!lease.verifySignature() || !lease.isValidNow()) throw new LicensingException("Lease is not valid!");
    return lease;
  }

  private static void warnUnsupportedServer() {
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
    LOG.warnEcho("License Server 3 or newer required.");
    LOG.warnEcho("JRebel {} does not support this License Server version.", RebelConf.getRebelVersion());
    LOG.warnEcho("Contact your administrator to upgrade to License Server 3.");
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
  }

  /**
   * Errors from the IDE notification are logged and swallowed, so the caller can still throw its
   * unsupported-protocol error.
   */
  private static void notifyUnsupportedServer() {
    try {
      IDENotificationsFactory.getInstance().notify("License Server 3 or newer required",
        "JRebel "+RebelConf.getRebelVersion()+" does not support this License Server version.\nContact your administrator to upgrade to License Server 3.",
        IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LICENSE_SERVER);
    } catch (Exception e) {
      LOG.warn("IdeNotification failed", e);
    }
  }

  /**
   * Reads the request body for trace logging; executeRequest logs the same information inline
   * before sending.
   */
  private static void logRequest(HttpUriRequest request) throws ParseException, IOException, URISyntaxException {
    HttpEntity entity = request.getEntity();
    String body = entity != null ? EntityUtils.toString(entity) : null;
    LOG.trace("HTTP request that we're sending: {} '{}' body: {}", request.getMethod(), request.getUri(), body);
  }

  /**
   * Produces 8 random bytes encoded by ActivationKeyCodec. It is used as the client randomness of
   * a lease request.
   */
  private static String generateRandomness() {
    return ActivationKeyCodec.encode(ActivationKeyCodec.randomBytes(8));
  }

  /**
   * Renews by POSTing to the lease's id path with the installation's default parameters. The
   * reply's server-side fields are merged with the existing lease's client fields, and full
   * validation is turned off.
   */
  final OfflineLease updateLease(OfflineLease lease) throws LicensingException, ActivationException {
    LOG.info("updateLease to {} ..", this.serverRootUrl);
    RequestBuilder request = createRequest(String.format(Paths2.LEASE_BY_ID_FORMAT_PATH, lease.getLeaseId().toString()));
    HttpUriRequest uriRequest = request.buildPost();
    JSONObject object = executeRequest(uriRequest);
    LicenseInfo info = parseLeaseInfo(object);
    return validateLease(info, toLeaseBuilder(info)
        .setClientId(lease.getClientId())
        .setFullValidation(false)
        .setClientName(lease.getClientName())
        .setClientVersion(lease.getClientVersion())
        .setLicenseType(lease.getLicenseType())
        .setSeatIds(lease.getSeatIds())
        .setAccountIds(lease.getAccountIds())
        .setClientRandomness(lease.getClientRandomness())
        .setSeatPoolType(lease.getSeatPoolType())
        .setLicenseValidFrom(lease.getLicenseValidFrom())
        .setLicenseValidUntil(lease.getLicenseValidUntil())
        .setOfflineFrom(lease.getOfflineFrom())
        .setOfflineUntil(lease.getOfflineUntil())
        .setEvaluationLicense(lease.isEvaluationLicense()));
  }

  /**
   * Reports one redeploy with its turnaround time. Every failure, including a non-SUCCESS reply,
   * is only logged, so this never throws.
   */
  final void submitRedeployStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
    LOG.trace("submitStatistics to {} ..", this.serverRootUrl);
    try {
      RequestBuilder request = createRequest(Paths2.STATISTICS_PATH);
      request.add(RequestParams.REDEPLOYS, "1");
      request.add(RequestParams.DURATION, String.valueOf(event.getTurnaroundTime()));
      HttpUriRequest uriRequest = request.buildPost();
      executeRequest(uriRequest);
    } catch (Exception e) {
      LOG.warn("Unable to submit statistics to License Server. Error: {}", e.getMessage());
    }
  }

  /**
   * Unlike the single-event call, failures propagate to the caller. The reload list is sent as one
   * JSON array in the redeploys parameter.
   */
  final void submitBulkStatistics(int intervalSeconds, List<TimestampedValue> recents) throws LicensingException, ActivationException {
    LOG.debug("bulkStatistics duration: {}, reloads: {}", intervalSeconds, recents);
    final RequestBuilder request = createRequest(Paths2.BULK_STATISTICS_PATH);
    request.add(RequestParams.DURATION, String.valueOf(intervalSeconds));
    request.add(RequestParams.REDEPLOYS, toRedeployJson(recents));

    HttpUriRequest uriRequest = request.buildPost();
    executeRequest(uriRequest);
  }

  /**
   * Each entry becomes a two-element row of epoch millis and its millis value. For example, one
   * value at time 1000 with 250 gives [[1000,250]]. An empty list gives "[]".
   */
  private static String toRedeployJson(List<TimestampedValue> recents) {
    JSONArray recentJson = new JSONArray();
    for (TimestampedValue t : recents) {
      JSONArray row = new JSONArray();
      row.put(t.timestamp.getTime());
      row.put(t.millis);
      recentJson.put(row);
    }
    return recentJson.toString();
  }

  /**
   * Returns true on success and also when the server answers 200 with an empty or "{}" body, which
   * executeRequest raises as UnexpectedResponseException. Every other failure is logged and
   * returns false.
   */
  final boolean deleteLease(OfflineLease lease) {
    LOG.info("deleteLease to {} ..", this.serverRootUrl);
    try {
      RequestBuilder request = createRequest(String.format(Paths2.LEASE_BY_ID_PATH, lease.getLeaseId().toString()));
      HttpUriRequest uriRequest = request.buildDelete();
      executeRequest(uriRequest);
    } catch (UnexpectedResponseException ex) {
      return true;
    } catch (Exception e) {
      LOG.warn("Unable to delete lease. Exception {} : {}", e.getClass().getName(), e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Returns, rather than throws, the exception that describes the client's state. The server is
   * expected to answer with a non-SUCCESS status, and executeRequest turns that into the
   * ActivationException returned here. Connection, retryable and HTTP errors are wrapped as code
   * 5.
   */
  final Licensing.ActivationException getPendingStatus() {
    LOG.info("getPendingStatus to {} ..", this.serverRootUrl);
    RequestBuilder request; {
      String installationGuid;
      try {
        // The installation guid becomes a path segment, so it is URL-encoded first. UTF-8 is
        // always supported, so the IllegalStateException branch is not expected to run.
        installationGuid = URLEncoder.encode(InstallationGuid.getInstallationGuid(), "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
      request = createRequest(String.format(Paths2.REBEL_CLIENT_STATE_PATH, installationGuid));
    }
    try {
      HttpUriRequest uriRequest = request.buildGet();
      JSONObject object = executeRequest(uriRequest);
      LOG.warn("Client status should fail with ActivationException: {}", object);
    } catch (ActivationException e) {
      return e;
    } catch (LicensingException e) {
      return new ActivationException(5, e, e.getLicensingMessage());
    }
    // Reached only when the server reports SUCCESS. That status is not in toActivationCode, so the
    // result carries the generic code 5.
    return createActivationException("REBEL_CLIENT_PENDING_ANON", null, null);
  }
  
  /**
   * Sends the old user id and guid after a reactivation with a changed e-mail. LicensingException
   * is logged at debug and other exceptions at warn; nothing is rethrown.
   */
  final void notifyReactivation(LeaseRequest leaseRequest) {
    LOG.info("onReactivationWithEmailChange to {} with {} and {}", this.serverRootUrl, leaseRequest.oldDefinedUserId, leaseRequest.oldGuid);
    try {
      RequestBuilder request = createSignedRequest(Paths2.ON_REACTIVATE_PATH, leaseRequest.clientName, leaseRequest.clientId)
          .add(RequestParams.OLD_DEFINED_USER_ID, leaseRequest.oldDefinedUserId)
          .add(RequestParams.OLD_GUID, leaseRequest.oldGuid);
      HttpUriRequest uriRequest = request.buildPost();
      executeRequest(uriRequest);
    } catch (LicensingException e) {
      LOG.debug("Failed to notify LS about reactivation. Message: {}", e.getMessage());
    } catch (Exception e) {
      String msg = "Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage();
      LOG.warn(msg);
    }
  }

  /**
   * Makes a plain GET on root/token, outside the JSON protocol. Any status outside 200–299, for
   * example 204 passes and 301 fails, or any IOException becomes an IllegalStateException.
   */
  final void checkServerAvailability() {
    LOG.info("checkLicenseServerAvailability to {}", this.serverRootUrl);
    try {
      httpClient.execute(new HttpGet(String.format("%s/%s", serverRootUrl, token)), new HttpClientResponseHandler<Object>() {
        @Override
				public final Object handleResponse(ClassicHttpResponse response) throws IOException {
          // The body is consumed before the status check, so the connection is released even when
          // the check throws.
          EntityUtils.consumeQuietly(response.getEntity());
          int code = response.getCode();
          if ((code / 100) != 2) throw new IllegalStateException("Invalid LS response: " + response.getCode() + " " + response.getReasonPhrase());
          return null;
        }
      });
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Never throws. Any failure gives an empty set, and a non-200 HTTP status is logged only at
   * debug.
   */
  final Set<String> getFeatures() {
    try {
      return fetchFeatures();
    } catch (ServerErrorException ex) {
      LOG.debug("Features not supported by LS: {}", ex.getMessage());
    } catch (Exception ex) {
      LOG.warn("Generic LS request error.", ex);
    }
    return Collections.emptySet();
  }

  /**
   * Tries POST first. If the server answers with a non-200 status (ServerErrorException), it
   * repeats the same parameters as a GET with a query string. A failure of the GET propagates.
   */
  private Set<String> fetchFeatures() throws LicensingException, ActivationException {
    final RequestBuilder request = createRequest(Paths2.FEATURES_PATH);
    try {
      HttpUriRequest uriRequestPost = request.buildPost();
      return parseFeatures(executeRequest(uriRequestPost));
    } catch (ServerErrorException ex) {
      HttpUriRequest uriRequestGet = request.buildGet();
      return parseFeatures(executeRequest(uriRequestGet));
    }
  }

  /**
   * Keeps only keys whose value is Boolean true, in the server's order. For example,
   * {"a":true,"b":false,"c":"true"} gives {a}.
   */
  private static Set<String> parseFeatures(JSONObject object) {
    JSONObject features = (JSONObject) object.get("features");
    if (features == null) return Collections.emptySet();
    Set<String> out = new LinkedHashSet<String>();
    for (String feature : features.keySet()) {
      if (Boolean.TRUE.equals(features.get(feature))) out.add(feature);
    }
    return out;
  }

  private JSONObject executeRequest(final HttpUriRequest uriRequest) throws LicensingException, ActivationException {
    return executeRequest(uriRequest, null);
  }

  /**
   * The response handler may only throw IOException or HttpException. Every protocol outcome is
   * therefore wrapped as the cause of an IOException inside the handler and unwrapped in the catch
   * below. ActivationException and LicensingException causes are rethrown as they are, and plain
   * I/O failures become a connection error.
   */
  private JSONObject executeRequest(final HttpUriRequest uriRequest, final Object rebelConfPendingEmail) throws LicensingException, ActivationException {
    try {
      final HttpUriRequest request = uriRequest;
      final HttpEntity entity = uriRequest.getEntity();
      // A form entity is backed by an in-memory string, so reading it for the trace log does not
      // consume the body that is then sent.
      final String body = entity != null ? EntityUtils.toString(entity) : null;
      LOG.trace("HTTP request that we're sending: {} '{}' body: {}", uriRequest.getMethod(), uriRequest.getUri(), body);
      return httpClient.execute(request, new HttpClientResponseHandler<JSONObject>() {

        private JSONObject parseResponse(final ClassicHttpResponse response) throws IOException {
          String responseBody; {
            try {
              responseBody = EntityUtils.toString(response.getEntity());
            } catch (ParseException ex) {
              throw new ClientProtocolException(ex);
            }
          }
          LOG.trace("Server response received. Response body: {} ; status code: {} {} ; headers: {}", responseBody, response.getCode(), response.getReasonPhrase(), Arrays.toString(response.getHeaders()));
          
          if (response.getCode() == 200) {
            // A 200 reply with no body or with "{}" counts as unexpected. It surfaces as
            // UnexpectedResponseException, which deleteLease treats as success.
            if (responseBody == null || responseBody.isEmpty()) throw new IOException(new UnexpectedResponseException());
            JSONObject object = new JSONObject(responseBody);
            if (object.isEmpty()) throw new IOException(new UnexpectedResponseException());
            LicenseResponse statuses = new LicenseResponse(object);
            if ("SUCCESS".equals(statuses.statusCode)) {
              // Only when the status is SUCCESS is the server protocol checked. An unsupported
              // version is logged, shown as an IDE notification, and fails with activation code 5.
              if (!isSupportedProtocol(statuses.serverProtocolVersion)) {
                warnUnsupportedServer();
                notifyUnsupportedServer();
                throw new IOException(new ActivationException(5, null, new LicensingMessage("License Server 3 or newer required.")));
              }
              return object;
            } else {
              LOG.warn("LS request not SUCCESS. Code: {}, parameter: {}, error: {}, status: {}", statuses.statusCode, statuses.statusParameter, statuses.message, statuses.statusMessage);
              // Error order: known and offline-forbidden codes become typed activation errors;
              // retryable codes become a LicensingException; any other code becomes activation
              // code 5.
              if (isKnownError(statuses.statusCode) || isOfflineLeasesForbidden(statuses.statusCode)) throw new IOException(createActivationException(statuses.statusCode, rebelConfPendingEmail, statuses.statusParameter));
              else if (isRetryableError(statuses.statusCode)) throw new IOException(new LicensingException(toLicensingMessage(statuses)));
              else throw new IOException(new ActivationException(5, null, toLicensingMessage(statuses)));
            }
          } else {
            String errorMessage = describeHttpError(response.getCode());
            LOG.warn(errorMessage);
            // Non-200 statuses become ServerErrorException. Because it is a LicensingException,
            // the outer catch rethrows it, and fetchFeatures uses it to fall back to GET.
            throw new IOException(new ServerErrorException(errorMessage));
          }
        }
        
        @Override
				public final JSONObject handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
          return parseResponse(response);
        }
      });
    } catch (IOException ioe) {
      if (ioe.getCause() instanceof ActivationException) throw (ActivationException) ioe.getCause();
      if (ioe.getCause() instanceof LicensingException) throw (LicensingException) ioe.getCause();
      LOG.warn("Http Request failed: {}", uriRequest, ioe);
      throw wrapConnectionError(ioe);
    } catch (Exception e) {
      final String title = "License Server connection failed.";
      LOG.warn("{} Class: {}, Error: {}", title, e.getClass().getName(), StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
      throw new LicensingException(new LicensingMessage(title, null, e.getMessage()), e);
    }
  }
  
  /**
   * Hosts under the two suffixes checked by isProxyProblemHost get a proxy hint with a guide link.
   * All other hosts get a network hint that shows the root URL, which may print as "null" when the
   * server was rejected.
   */
  private LicensingException wrapConnectionError(IOException ioe) {
    final String title = "Unable to connect to license server.";
    if (isProxyProblemHost(serverRootUrl)) {
      URI KB_PROXY_GUIDE = URI.create("https://manuals.example/license-management/troubleshooter/index.html#proxy-troubleshooter");
      WebLink proxyGuide = new WebLink(KB_PROXY_GUIDE, "Open proxy guide");
      LicensingMessage message = new LicensingMessage(title, "Looks like a proxy problem.", proxyGuide);
      return new LicensingException(message, ioe);
    } else {
      String config = String.format("(Server address: %s)", serverRootUrl);
      return new LicensingException(new LicensingMessage(title, "Check your network connection and/or VPN settings.", config), ioe);
    }
  }
  
  /**
   * Compares the lowercased host against two fixed domain suffixes. A missing or unparsable root
   * URL gives false.
   */
  private static boolean isProxyProblemHost(String serverUrl) {
    String host = extractHost(serverUrl);
    if (host == null) return false;
    String domain = host.toLowerCase(Locale.ENGLISH);
    return domain.endsWith(".licensing-vendor.example") ||
        domain.endsWith(".software-vendor.example");
  }
  
  private static boolean isOfflineLeasesForbidden(String statusCode) {
    return "OFFLINE_LEASES_FORBIDDEN".equals(statusCode);
  }
  
  /**
   * Adds the English reason phrase when one exists. For example, 503 gives "Connection failed with
   * HTTP 503 (Service Unavailable)." and 700 gives "Connection failed with HTTP 700.".
   */
  private static String describeHttpError(int code) {
    String reason = (code >= 100 && code < 600) ?
        EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH) : null;
    String descriptionSuffix = "";
    if (reason != null) {
      descriptionSuffix = String.format(" (%s)", reason);
    }
    return String.format("Connection failed with HTTP %d%s.", code, descriptionSuffix);
  }

  private static LicensingMessage toLicensingMessage(LicenseResponse response) {
    return LicensingMessages.create(response.statusCode, response.statusMessage, response.statusParameter);
  }

  /**
   * The server must answer SUCCESS; its statusMessage is returned as it is and may be null.
   */
  final String resendValidationEmail() throws LicensingException, ActivationException {
    LOG.debug("resendEmailVerification");
    final RequestBuilder request = createRequest(Paths2.RESEND_VALIDATION_EMAIL_PATH);
    HttpUriRequest uriRequest = request.buildPost();
    JSONObject object = executeRequest(uriRequest);
    LicenseResponse statuses = new LicenseResponse(object);
    LOG.info("Email verification resent , status = '{}'", statuses.statusMessage);
    return statuses.statusMessage;
  }

  @Override
  public final void close() {
    CloseableHttpClient client = httpClient;
    if (client != null) closeQuietly(client);
  }

  /**
   * IOException on close is ignored, so close never fails.
   */
  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Reads the installation guid on every call and includes the token.
   */
  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("serverRootUrl", serverRootUrl)
        .append("token", token)
        .append("installationGuid", InstallationGuid.getInstallationGuid())
        .toString();
  }

  final boolean isConfigured() {
    return serverRootUrl != null;
  }

  final String getServerRootUrl() {
    return serverRootUrl;
  }

  private String getToken() {
    return token;
  }

  final String getServerUrl() {
    return serverRootUrl + "/" + token;
  }

  /**
   * Signs with the installation guid and sends the configured license e-mail as definedUserId.
   * When that e-mail is null, RequestBuilder leaves the parameter out.
   */
  private RequestBuilder createRequest(String path) {
    return createSignedRequest(path, InstallationGuid.getInstallationGuid(), LicensingConf.getLicenseEmail());
  }

  /**
   * Every request carries the token, guid, current time in millis, protocol and product versions,
   * user, metrics consent, and a signature over the guid and that same timestamp. Any null value
   * is skipped by RequestBuilder.add.
   */
  private RequestBuilder createSignedRequest(String path, String guid, String definedUserId) {
    final RequestBuilder request = new RequestBuilder(serverRootUrl + path);
    final String clientTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
    request.add(RequestParams.TOKEN, token);
    request.add(RequestParams.GUID, guid);
    request.add(RequestParams.CLIENT_TIME, clientTimestamp);
    request.add(RequestParams.CLIENT_PROTOCOL_VERSION, PROTOCOL_VERSION);
    request.add(RequestParams.USERNAME, RebelConf.getRebelUser());
    request.add(RequestParams.REBEL_VERSION, RebelConf.getRebelVersion());
    request.add(RequestParams.PRODUCT, "JRebel");
    request.add(RequestParams.DEFINED_USER_ID, definedUserId);
    request.add(RequestParams.METRICS_CONSENT, Boolean.toString(LicensePreferences.getInstance().hasBulkStatsConsent()));
    request.add(RequestParams.SIGNATURE, sign(guid, clientTimestamp));
    return request;
  }

  /**
   * Signs the UTF-8 bytes of "guid;timestamp" with LicenseSigner and encodes the result with
   * ActivationKeyCodec. A null guid is concatenated as the text "null".
   */
  private static String sign(String guid, String clientTimestamp) {
    String unsignedRequestString = guid + ";" + clientTimestamp;
    LOG.trace("Signing the string: {}", unsignedRequestString);
    byte[] signedBytes = LicenseSigner.sign(unsignedRequestString.getBytes(StandardCharsets.UTF_8));
    return ActivationKeyCodec.encode(signedBytes);
  }

  /**
   * Only "1.0" and "1.1" are accepted. A null or any other value, such as "1.2", is treated as
   * unsupported.
   */
  private static boolean isSupportedProtocol(String serverProtocol) {
    if (serverProtocol != null && (serverProtocol.equals("1.0") || serverProtocol.equals("1.1"))) {
      LOG.debug("License Server protocol: {}", serverProtocol);
      return true;
    } else {
      return false;
    }
  }

  public final boolean isUsable() {
    return serverRootUrl != null;
  }

  private interface RequestParams {

    String USERNAME = "username";
    String GUID = "guid";
    String OLD_GUID = "oldGuid";
    String CLIENT_TIME = "clientTime";
    String TOKEN = "token";
    String DURATION = "duration";
    String REDEPLOYS = "redeploys";
    String RANDOMNESS = "randomness";
    String OFFLINE = "offline";
    String OFFLINE_DAYS = "offlineDays";
    String OFFLINE_AUTO_RENEWAL = "offlineAutoRenewal";
    String REBEL_VERSION = "rebelVersion";
    String CLIENT_PROTOCOL_VERSION = "clientProtocolVersion";
    String SIGNATURE = "signature";
    String DEFINED_USER_ID = "definedUserId";
    String OLD_DEFINED_USER_ID = "oldDefinedUserId";
    String PRODUCT = "product";
    String SUCCESS = "success";
    String ERROR = "error";
    String METRICS_CONSENT = "metricsConsent";
  }

  /**
   * LEASE_BY_ID_PATH and LEASE_BY_ID_FORMAT_PATH hold the same pattern; the first is used for
   * deletion and the second for renewal.
   */
  private interface Paths2 {

    String LICENSE_STATUS_PATH = "/jrebel/license-status";
    String LEASES_PATH = "/jrebel/leases";
    String LEASE_BY_ID_PATH = "/jrebel/leases/%s";
    String LEASE_BY_ID_FORMAT_PATH = "/jrebel/leases/%s";
    String STATISTICS_PATH = "/jrebel/statistics";
    String BULK_STATISTICS_PATH = "/agent/bulk-statistics";
    String REBEL_CLIENT_STATE_PATH = "/api/rebel-client/state/%s";
    String ON_REACTIVATE_PATH = "/agent/on-reactivate";
    String FEATURES_PATH = "/agent/features";
    String RESEND_VALIDATION_EMAIL_PATH = "/jrebel/resend-validation-email";
  }

  public interface ResponseKeys {

    String STATUS_CODE = "statusCode";
    String MSG = "msg";
    String STATUS_MESSAGE = "statusMessage";
    String STATUS_PARAMETER = "statusParameter";
    String LICENSE_ID = "id";
    String SIGNATURE = "signature";
    String SERVER_RANDOMNESS = "serverRandomness";
    String VALID_FROM = "validFrom";
    String VALID_UNTIL = "validUntil";
    String LICENSE_VALID_FROM = "licenseValidFrom";
    String LICENSE_VALID_UNTIL = "licenseValidUntil";
    String LICENSE_VALID_FROM_SHORTEST = "licenseValidFromShortest";
    String LICENSE_VALID_UNTIL_SHORTEST = "licenseValidUntilShortest";
    String COMPANY = "company";
    String SERVER_VERSION = "serverVersion";
    String SERVER_PROTOCOL_VERSION = "serverProtocolVersion";
    String OFFLINE = "offline";
    String ORDER_ID = "orderId";
    String SERVER_GUID = "serverGuid";
    String ZERO_IDS = "zeroIds";
    String ACCOUNT_IDS = "accountIds";
    String SEAT_POOL_TYPE = "seatPoolType";
    String EVALUATION_LICENSE = "evaluationLicense";
  }

  /**
   * Collects parameters once and renders them as a POST or DELETE form body or as a GET query. A
   * value read back with get is the last one added under that name.
   */
  private static final class RequestBuilder {

    private final String url;
    /**
     * The list keeps every parameter in insertion order, including repeated names, for the wire
     * format. The map beside it serves lookups by name.
     */
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();
    private final Map<String, String> paramMap = new LinkedHashMap<String, String>();

    RequestBuilder(String url) {
      this.url = url;
    }

    /**
     * Null values are ignored entirely: they are neither sent nor readable through get.
     */
    final RequestBuilder add(String name, String value) {
      if (value != null) {
        paramMap.put(name, value);
        params.add(new BasicNameValuePair(name, value));
      }
      return this;
    }

    final String get(String name) {
      return paramMap.get(name);
    }

    final HttpUriRequest buildGet() {
      try {
        URI uri = new URIBuilder(this.url, StandardCharsets.UTF_8).addParameters(params).build();
        // The URI built with the query appended is rebuilt from its scheme, user info, host, port,
        // raw path and raw query, leaving the fragment out.
        return new HttpGet(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getRawPath(), uri.getRawQuery(), null));
      } catch (URISyntaxException ex) {
        throw new IllegalStateException(ex);
      }
    }

    final HttpUriRequest buildPost() {
      final HttpPost post = new HttpPost(this.url);
      post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
      return post;
    }

    /**
     * A DELETE request also gets the full parameter set as a form body, just as POST does.
     */
    final HttpUriRequest buildDelete() {
      final HttpDelete delete = new HttpDelete(this.url);
      delete.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
      return delete;
    }
  }

  /**
   * Marks a reply with an HTTP status other than 200; its title is the text from
   * describeHttpError.
   */
  private static final class ServerErrorException extends LicensingException {

    private static final long serialVersionUID = 1L;

    private ServerErrorException(String title) {
      super(new LicensingMessage(title));
    }
  }

  /**
   * Marks a 200 reply with an empty body or an empty JSON object, using the generic activation
   * code 5.
   */
  private static final class UnexpectedResponseException extends ActivationException {

    private static final long serialVersionUID = 1L;

    private UnexpectedResponseException() {
      super(5, null, new LicensingMessage("Unexpected response from server."));
    }
  }
}
