/*
 * Counts queries per request thread and reports the total when the request ends. Loading the class
 * creates the single instance and registers it with the request integration. beforeRequest resets
 * the thread's counter, incCount adds one per call, and requestFinally passes a nonzero total to
 * the JDBC integration's listeners.
 */
package org.zeroturnaround.javarebel.jdbc;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class JdbcRequestListener implements RequestListener {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  /**
   * Each thread starts at 0, so incCount works even before beforeRequest has run on that thread.
   */
  private final ThreadLocal<Integer> count = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };

  private static final JdbcRequestListener INSTANCE = new JdbcRequestListener();
  static {
    RequestIntegrationFactory.getInstance().addRequestListener(INSTANCE);
  }

  private JdbcRequestListener() {
    //prevent instantiating, only getInstance can be used for obtaining 
  }

  public static JdbcRequestListener getInstance() {
    return INSTANCE;
  }

  public boolean rawRequest(Object request, Object response, Object requestResponseThing) {
    //we do not implement any of these methods
    return false;
  }

  public void incCount() {
    int previous = count.get();
    count.set(++previous);
  }

  public void beforeRequest() {
    count.set(0);
  }

  public void requestFinally() {
    int count = this.count.get();
    // A request with no counted queries sends nothing, and the value stays in place until the next
    // beforeRequest resets it.
    if (count > 0) {
      JdbcIntegrationFactory.getInstance().notifyListeners(count);
    }
  }

  public int priority() {
    return 0;
  }
}
