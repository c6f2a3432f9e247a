/*
 * Stand-in for the JRebel SDK's API: hands out the statistics collector that the host implements, found by the name
 * com.talnolio.javarebel.SDKStatisticsCollectorImpl (the same way as 004's JdbcIntegrationFactory finds its
 * implementation).
 */
package org.zeroturnaround.javarebel;

public class StatisticsCollectorFactory {

  private static final String IMPLEMENTATION_NAME = "com.talnolio.javarebel.SDKStatisticsCollectorImpl";

  private static StatisticsCollector instance;

  public static synchronized StatisticsCollector getInstance() {
    if (instance == null) {
      try {
        instance = (StatisticsCollector) Class.forName(IMPLEMENTATION_NAME).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("No statistics collector: " + IMPLEMENTATION_NAME, e);
      }
    }
    return instance;
  }
}
