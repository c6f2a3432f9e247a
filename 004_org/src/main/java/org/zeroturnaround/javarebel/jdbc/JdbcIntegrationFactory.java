/*
 * Provides one process-wide JdbcIntegration, loaded by reflection from a fixed class name when the
 * class initializes; if loading or instantiating it throws any Exception, a no-op integration is
 * used instead and the failure is logged, so getInstance never returns null.
 */
package org.zeroturnaround.javarebel.jdbc;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JdbcIntegrationFactory {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  private static final JdbcIntegration INSTANCE;

  private static final String IMPLEMENTATION_NAME = "com.talnolio.javarebel.SDKJdbcIntegrationImpl";

  static {
    JdbcIntegration inst;

    try {
      Class klass = Class.forName(IMPLEMENTATION_NAME);
      // newInstance needs an accessible no-argument constructor, and a ClassCastException from a
      // class of the wrong type also falls back to the dummy.
      inst = (JdbcIntegration) klass.newInstance();
    } catch (Exception e) {
      inst = createDummyInstance();
      log.error(e);
    }

    INSTANCE = inst;
  }

  public static JdbcIntegration getInstance() {
    return INSTANCE;
  }

  private static JdbcIntegration createDummyInstance() {
    return new JdbcIntegration() {
      public void notifyListeners(int queries) {
        //do nothing, dummy implementation
      }

      public boolean addListener(JdbcIntegrationListener listener) {
        return false;
      }

      public boolean removeListener(JdbcIntegrationListener listener) {
        return false;
      }
    };
  }
}
