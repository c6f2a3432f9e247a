/*
 * Read-only view of one license. It covers the key and type, holder details, issue and expiry
 * dates, seat data, features, version code and any error. isActivated combines the registered and
 * expired flags.
 */
package com.zt.jrebel.android.license;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseType;

import java.util.List;

import org.joda.time.DateTime;

public interface LicenseWrapper {
    boolean isTrial();
    boolean isExpired();

    String getLicenseKey();
    LicenseType getLicenseType();

    String getEmail();

    String getFirstName();
    String getLastName();
    String getOrganization();
    String getProduct();

    DateTime getIssueDate();
    DateTime getExpiryDate();

    boolean isPerpetual();

    ExpiryStatus getSeatInfo();

    Integer getSeatCount();

    String getStatusMessage();

    List<String> getFeatures();

    boolean isRegistered();

    int getVersionCode();

    Exception getError();

    /** A licence is in use: one that is registered and not expired. */
    default boolean isActivated() {
        return isRegistered() && !isExpired();
    }
}
