/*
 * Shared string keys: system property names and runtime-properties keys for the server host and
 * port, plus a licensing file name.
 */
package com.talnolio.jrebel.conf;

public interface Constants {

  public static final String JVM_ARG_MYJREBEL_HOSTNAME  = "myjrebel.host";
  public static final String JVM_ARG_MYJREBEL_PORT      = "myjrebel.port";

  public static final String PROPERTIES_KEY_MYJREBEL_HOSTNAME  = "myjrebel.hostname";
  public static final String PROPERTIES_KEY_MYJREBEL_PORT      = "myjrebel.port";

  public static final String LICENSING_INFO_FILENAME = "licensing.info";
}
