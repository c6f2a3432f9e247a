package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class SDKStatisticsCollectorImpl implements StatisticsCollector {

  private final Set<RedeployStatisticsListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<RedeployStatisticsListener, Boolean>());
  
  public void addStatisticsItem(String source, String category, String descr) {
    throw new MissingImplementation();
  }

  public void addStatisticsItems(String source, Map<String, String> stats) {
    throw new MissingImplementation();
  }

  public void addFrameworkStatisticsItem(String category, String key) {
    throw new MissingImplementation();
  }

  public void addFrameworkStatisticsItem(String category, String key, Comparator<String> comparator) {
    throw new MissingImplementation();
  }

  public void addPropertyStatisticsItem(String key, String value) {
    throw new MissingImplementation();
  }

  public Map<String, String> getAllPropertyItems() {
    return Collections.emptyMap();
  }

  public String getFrameworkItem(String category) {
    throw new MissingImplementation();
  }

  public void addItemAddedListener(ItemAddedListener listener) {
    throw new MissingImplementation();
  }

  public void removeItemAddedListener(ItemAddedListener listener) {
    throw new MissingImplementation();
  }

  public void registerClassloaderForModule(ClassLoader loader, String path) {
    throw new MissingImplementation();
  }

  public String getModuleForClassloader(ClassLoader loader) {
    throw new MissingImplementation();
  }

  @Override
  public void addRedeployStatisticsObserver(RedeployStatisticsListener observer) {
    listeners.add(observer);
  }

  public void notifyRedeployStatisticsObservers() {
    for (RedeployStatisticsListener listener : listeners) {
      listener.onRedeployStatisticsEvent(new IdeRedeployStatisticsEvent());
    }
  }

  private static class IdeRedeployStatisticsEvent implements RedeployStatisticsEvent {
    @Override
    public int getTurnaroundTime() {
      return JRebelConfiguration.getDefault().avgRedeployTime().getValueOrDefault();
    }
  }

  private static class MissingImplementation extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;
    private MissingImplementation() { super("Not implemented"); }
  }
}
