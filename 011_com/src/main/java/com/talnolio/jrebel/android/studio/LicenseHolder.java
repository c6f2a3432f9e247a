package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

public interface LicenseHolder {
    void setLicense(LicenseWrapper wrapper);
    void setFallbackLicense(LicenseWrapper wrapper);

    LicenseWrapper getLicense();
}
