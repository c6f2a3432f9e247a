package com.talnolio.jrebel.android.studio;

/**
 * Where license details come from when no license names them: the configured license server.
 */
public interface LicenseSource {

    String getServerUrl();
}
