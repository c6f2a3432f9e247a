/*
 * Decides whether a keyed action may run, keeping per-key state in a PropertyStore across calls:
 * the last run time under the key and a run count under key + ".TIMES". A time condition blocks
 * runs until the stored time plus its period has passed; a run limit blocks once the count reaches
 * it. Counts and times are written before the action runs.
 */
package com.talnolio.jrebel.android.studio;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@SuppressWarnings("WeakerAccess")
public class ShowLimiter {

  private final PropertyStore store;
  private final Supplier<DateTime> sessionSupplier;

  public ShowLimiter(PropertyStore store) {
    this(store, DateTime::now);
  }

  public ShowLimiter(PropertyStore store, Supplier<DateTime> sessionSupplier) {
    this.store = store;
    this.sessionSupplier = sessionSupplier;
  }

  public boolean runIfAllowed(String key, Runnable action) {
    // maxRuns is 1 here: the first call stores "1" and runs, and every later call reads 1, sees 1
    // >= 1 and returns false.
    return tryRun(key, null, 1, action);
  }

  public boolean runIfAllowed(String key, ShowCondition showCondition, Runnable action) {
    // maxRuns null means only the time condition applies and no run count is kept.
    return tryRun(key, showCondition, null, action);
  }

  public boolean runIfAllowed(String key, ShowCondition showCondition, int maxRuns, Runnable action) {
    return tryRun(key, showCondition, maxRuns, action);
  }

  public boolean runIfAllowed(String key, int maxRuns, Runnable action) {
    return tryRun(key, null, maxRuns, action);
  }

  private boolean tryRun(String key, ShowCondition showCondition, Integer maxRuns, Runnable action) {
    DateTime now = sessionSupplier.get();
    String property = null;

    if (showCondition != null) {
      property = store.getProperty(key);

      // Show only if time conditions are met
      if (!StringUtils.isEmpty(property)) {
        // Example: stored run at 10:00 with a one-hour period blocks any call before 11:00; a
        // blocked call changes neither the time nor the count.
        if (DateTime.parse(property).plus(showCondition.getPeriod()).isAfter(now)) {
          return false;
        }
      }
    }

    if (maxRuns != null) {
      String runCountProp = store.getProperty(key + ".TIMES");
      int runCount = 0;
      if (runCountProp != null) {
        runCount = Integer.parseInt(runCountProp);
      }
      else if (!StringUtils.isEmpty(property)) {
        // Shown before, but without a stored run count
        runCount = 1;
      }
      if (runCount >= maxRuns) {
        return false;
      }
      store.setProperty(key + ".TIMES", String.valueOf(runCount + 1));
    }

    if (showCondition != null) {
      property = now.toString();
      store.setProperty(key, property);
    }

    action.run();
    return true;
  }
}
