package com.zt.jrebel.android.license;

import com.talnolio.jrebel.android.studio.DateTime;
import com.talnolio.jrebel.android.studio.LicenseStage;
import com.talnolio.jrebel.android.studio.LicenseType;

import java.util.List;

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

    com.talnolio.jrebel.android.studio.DateTime getIssueDate();
    com.talnolio.jrebel.android.studio.DateTime getExpiryDate();

    boolean isPerpetual();

    LicenseStage getSeatInfo();

    Integer getSeatCount();

    String getStatusMessage();

    List<String> getFeatures();

    boolean isRegistered();

    int getVersionCode();

    Exception getError();
}
