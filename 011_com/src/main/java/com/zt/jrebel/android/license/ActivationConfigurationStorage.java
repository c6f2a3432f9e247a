/*
 * Contract for reading and saving the stored license server configuration. Saving may fail with
 * IOException.
 */
package com.zt.jrebel.android.license;

import com.talnolio.jrebel.android.studio.LicenseServerConf;

import java.io.IOException;

public interface ActivationConfigurationStorage {
    LicenseServerConf getConfiguration();
    void saveConfiguration(LicenseServerConf configuration) throws IOException;
}
