/*
 * Supplies an SDK license-info object whose every accessor returns a fixed empty value: strings
 * are empty, booleans are false, the seat count is zero, and URI, list and Calendar results are
 * null. It keeps no state, so every instance answers identically and can be shared or created
 * freely. Because all four license-source flags, including the one for no source, report false,
 * code that branches on the source finds no branch selected.
 */
package org.zeroturnaround.javarebel.reporting.dummy;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.ILicensing;

public class DummySDKLicenseInfo implements ILicensing.SDKLicenseInfo {

  @Override
  public String getEMail() {
    return "";
  }

  @Override
  public boolean isValid() {
    // Reports the license as not valid, while the eval and unlicensed type checks below also
    // answer false, so no license type is claimed.
    return false;
  }

  @Override
  public boolean areSeatsUnlimited() {
    return false;
  }

  @Override
  public int getNumberOfSeats() {
    // Zero seats together with areSeatsUnlimited false means a seat check against this object sees
    // no capacity at all.
    return 0;
  }

  @Override
  public boolean isLicenseTypeEval() {
    return false;
  }

  @Override
  public boolean isLicenseTypeUnlicensed() {
    return false;
  }

  @Override
  public String getLicenseeOrganization() {
    return "";
  }

  @Override
  public String getGuid() {
    return "";
  }

  @Override
  public String getActivationTimestamp() {
    return "";
  }

  @Override
  public boolean isLicenseSourceServer() {
    return false;
  }

  @Override
  public boolean isLicenseSourceFile() {
    return false;
  }

  @Override
  public boolean isLicenseSourceNone() {
    // Even the no-source flag is false, so exactly-one-of checks across the four source flags do
    // not hold here.
    return false;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return false;
  }

  @Override
  public String getLicenseServerVersion() {
    return "";
  }

  @Override
  public URI getLicenseLocation() {
    return null;
  }

  @Override
  public boolean isOfflineLease() {
    return false;
  }

  @Override
  public List<String> getTags() {
    // Null rather than an empty list, as with the id lists below, so callers iterating tags or ids
    // must test for null first.
    return null;
  }

  @Override
  public String getOrderId() {
    return "";
  }

  @Override
  public String getFirstName() {
    return "";
  }

  @Override
  public String getLastName() {
    return "";
  }

  @Override
  public List<String> getZeroIds() {
    return null;
  }

  @Override
  public List<String> getAccountIds() {
    return null;
  }

  @Override
  public String getLicenseServerGuid() {
    return "";
  }

  @Override
  public String getUid() {
    return "";
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    // All four validity Calendars are null, so any date arithmetic on them needs a null guard.
    return null;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return null;
  }

  @Override
  public Calendar getValidFrom() {
    return null;
  }

  @Override
  public Calendar getValidUntil() {
    return null;
  }

  @Override
  public String getLicenseSourceCode() {
    return "";
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return false;
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return "";
  }

  @Override
  public String getLicenseTypeName() {
    return "";
  }
}
