/*
 * Periodically stores, in the integer preference "ide.projects-with-jrebel", how many IDE modules
 * report isJRebelEnabled. init starts one repeating task on the shared scheduler, and each run
 * counts the modules and overwrites the preference.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class IdeMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetrics.class);
  /**
   * Shared guard so that only one repeating task is ever scheduled, however often init is called.
   */
  private static final AtomicBoolean running = new AtomicBoolean(false);

  public static void init() {
    // compareAndSet lets only the first caller through; later or concurrent callers return without
    // scheduling anything.
    if (!running.compareAndSet(false, true)) return;
    log.trace("init");
    // The first run is 5 minutes after init, then every 60 minutes; if a run throws,
    // scheduleAtFixedRate suppresses the later runs.
    SharedScheduler.getExecutor().scheduleAtFixedRate(IdeMetrics::saveJRebelProjectsCountToPrefs, 5, 60, TimeUnit.MINUTES);
  }

  static void saveJRebelProjectsCountToPrefs() {
    int jRebelEnabedModules = getNumJRebelEnabedModules();
    log.debug("jRebelEnabedModules={}", jRebelEnabedModules);
    // Each run replaces the previous value; the default 0 is seen only before the first run.
    PreferencesWrapper.getInstance().getIntegerPref("ide.projects-with-jrebel", 0).setValue(jRebelEnabedModules);
  }

  private static int getNumJRebelEnabedModules() {
    List<IdeModule> ideModules = IdeInstance.getInstance().getModules();

    // An empty module list leaves the count at 0.
    int jRebelEnabledModules = 0;
    for (IdeModule module: ideModules) {
      if (module.isJRebelEnabled()) {
        jRebelEnabledModules++;
      }
    }
    return jRebelEnabledModules;
  }
}
