package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseProduct;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The license of a lease from the license server, for the user of the given e-mail.
 */
public class LeaseLicenseWrapper implements LicenseWrapper {

  private final String email;
  private final Activation activation;

  public LeaseLicenseWrapper(String email, Activation activation) {
    this.email = email;
    this.activation = activation;
  }

  @Override public boolean isTrial() { return activation != null; }
  @Override public boolean isExpired() { return activation == null || activation.getValidUntil() != null && activation.getValidUntil().isBeforeNow(); }
  @Override public String getLicenseKey() { return activation == null ? null : activation.getGuid(); }
  @Override public LicenseType getLicenseType() { return LicenseType.MANAGED; }
  @Override public String getEmail() { return email; }
  @Override public String getFirstName() { return null; }
  @Override public String getLastName() { return null; }
  @Override public String getOrganization() { return activation == null ? null : activation.getCompany(); }
  @Override public String getProduct() { return LicenseProduct.JREBEL_ANDROID.name(); }
  @Override public DateTime getIssueDate() { return activation == null ? null : activation.getValidFrom(); }
  @Override public DateTime getExpiryDate() { return activation == null ? null : activation.getValidUntil(); }
  @Override public boolean isPerpetual() { return false; }
  @Override public ExpiryStatus getSeatInfo() { return ExpiryStatus.FIXED_DATE; }
  @Override public Integer getSeatCount() { return 1; }
  @Override public String getStatusMessage() { return null; }
  @Override public List<String> getFeatures() { return Collections.emptyList(); }
  @Override public boolean isRegistered() { return activation != null; }
  @Override public int getVersionCode() { return 0; }
  @Override public Exception getError() { return null; }
}
