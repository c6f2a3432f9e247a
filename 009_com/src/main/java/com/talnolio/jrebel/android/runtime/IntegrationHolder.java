package com.talnolio.jrebel.android.runtime;

/**
 * Holds the integrations that patched framework code reads (ActiveAndroidPatcher loads CLASS_LOADER_INTEGRATION).
 */
public class IntegrationHolder {

  public static ClassLoaderIntegration CLASS_LOADER_INTEGRATION;
}
