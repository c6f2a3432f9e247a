package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

/**
 * A licence held as a seat lease from the licence server.
 */
public final class ServerLicense extends License {

  private final OfflineLease lease;

  ServerLicense(OfflineLease lease) {
    super(Source.LICENSE_SERVER);
    this.lease = lease;
  }

  @Override
  public Calendar getValidFrom() {
    return lease.getValidFrom();
  }

  @Override
  public Calendar getValidUntil() {
    return lease.getValidUntil();
  }

  @Override
  public String getLicenseId() {
    return lease.getLeaseId() == null ? null : lease.getLeaseId().toString();
  }

  public String getOrganization() {
    return lease.getClientVersion();
  }

  /** the lease is an offline seat */
  public boolean isEvaluation() {
    return lease.isOffline();
  }

  /** the licence server's version */
  public String getOrderId() {
    return lease.getServerVersion();
  }

  /** the licence server's GUID */
  public String getEmail() {
    return lease.getServerGuid();
  }

  public List<String> getFeatures() {
    return lease.getZeroIds();
  }

  public List<String> getTags() {
    return lease.getAccountIds();
  }

  /** the order id */
  public String getDescription() {
    return lease.getLicenseType();
  }

  /** the seat pool type */
  public String getVersion() {
    return lease.getSeatPoolType();
  }

  /** the licence is an evaluation licence */
  public boolean isOffline() {
    return lease.isEvaluationLicense();
  }

  public Calendar getMaintenanceStart() {
    return lease.getLicenseValidFrom();
  }

  public Calendar getMaintenanceEnd() {
    return lease.getLicenseValidUntil();
  }

  public Calendar getSupportStart() {
    return lease.getOfflineFrom();
  }

  public Calendar getSupportEnd() {
    return lease.getOfflineUntil();
  }
}
