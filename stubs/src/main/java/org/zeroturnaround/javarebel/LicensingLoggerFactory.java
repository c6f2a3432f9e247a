/*
 * Stand-in for the JRebel SDK's API: hands out licensing loggers from the factory that the host implements, found by
 * the name com.talnolio.licensing.LicensingLoggerImpl$FactoryImpl.
 */
package org.zeroturnaround.javarebel;

public class LicensingLoggerFactory {

  private static final String FACTORY_NAME = "com.talnolio.licensing.LicensingLoggerImpl$FactoryImpl";

  private static LicensingLogger.Factory factory;

  public static synchronized LicensingLogger getInstance(String prefix) {
    if (factory == null) {
      try {
        factory = (LicensingLogger.Factory) Class.forName(FACTORY_NAME).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("No licensing logger factory: " + FACTORY_NAME, e);
      }
    }
    return factory.prefix(prefix);
  }
}
