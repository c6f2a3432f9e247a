/*
 * Declares access to the settings and to the cache directory, license directory, version file and
 * config file locations.
 */
package com.zt.jrebel.android.files;

import com.talnolio.jrebel.android.JRebelSettings;

import java.io.File;

public interface JRebelFilesJava6 {
    JRebelSettings getSettings();
    File getCacheDir();
    File getLicenseDir();
    File getVersionFile();
    File getConfigFile();
}
