/*
 * Stand-in for the JRebel SDK's API: collects usage statistics items and tells observers about saved redeploys.
 * The IDE's own implementation is com.talnolio.javarebel.SDKStatisticsCollectorImpl (see StatisticsCollectorFactory).
 */
package org.zeroturnaround.javarebel;

import java.util.Map;

public interface StatisticsCollector {

  /** Told about each item added of its type. */
  interface ItemAddedListener {

    void itemAdded(String key, String value);

    /** The type of items the listener wants (for example "property"). */
    String getType();
  }

  interface RedeployStatisticsEvent {

    /** The average redeploy time saved, in seconds. */
    int getTurnaroundTime();
  }

  interface RedeployStatisticsListener {

    void onRedeployStatisticsEvent(RedeployStatisticsEvent event);
  }

  Map<String, String> getAllPropertyItems();

  void addItemAddedListener(ItemAddedListener listener);

  void addRedeployStatisticsObserver(RedeployStatisticsListener observer);

  void notifyRedeployStatisticsObservers();
}
