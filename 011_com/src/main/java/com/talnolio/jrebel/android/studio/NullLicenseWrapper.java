package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.util.List;

import org.joda.time.DateTime;

public class NullLicenseWrapper implements LicenseWrapper {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public String getEmail() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getFirstName() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getLicenseKey() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getLastName() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getOrganization() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getProduct() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public DateTime getExpiryDate() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public boolean isPerpetual() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public LicenseType getLicenseType() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public ExpiryStatus getSeatInfo() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public Integer getSeatCount() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public Exception getError() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public String getStatusMessage() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public DateTime getIssueDate() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public List<String> getFeatures() {
        throw new IllegalStateException("License not present");
    }

    @Override
    public boolean isRegistered() {
        return false;
    }

    @Override
    public int getVersionCode() {
        return 1;
    }
}
