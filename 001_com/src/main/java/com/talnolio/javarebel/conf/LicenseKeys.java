/*
 * Adds licensing property names to the inherited Rebel property keys and fixes the license server
 * address once, when the interface is initialized.
 */
package com.talnolio.javarebel.conf;

public interface LicenseKeys extends RebelProperties {

  public static final String PROPERTY_REBEL_EXIT_EVAL = "rebel.exit_eval";
  public static final String PROPERTY_REBEL_FATAL_LICENSING = "rebel.fatal_licensing";
  public static final String PROPERTY_REBEL_LICENSING_ASYNC = "rebel.licensing.async";

  /**
   * Whatever RebelConf.useTestStorage() returns at initialization decides the address for the rest
   * of the JVM's life.
   */
  public static final String LICENSE_SERVER_URL = RebelConf.useTestStorage() ? "https://licenses-staging.licensing.example/" : "https://licenses.licensing.example/";


}
