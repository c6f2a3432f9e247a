/*
 * Keeps the list of containers in use in one preference, as entries separated by "|" whose fields
 * are URL-encoded and separated by spaces. The listener from createListener stores each reported
 * "container-inf" value through a transaction that retries until it succeeds. Each new entry is
 * placed first and duplicates are removed. getUsedContainers parses the stored string back into
 * objects with four fields, and clearUsedContainers deletes the preference.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class UsedContainerManager {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

  private final Preferences prefs;

  public UsedContainerManager(Preferences preferences) {
    this.prefs = preferences;
  }

  public UsedContainer[] getUsedContainers() {
    String containersStr = prefs.get(PREF_KEY_USED_CONTAINERS);
    if (isBlank(containersStr)) {
      return new UsedContainer[0];
    }
    // The pipe is escaped because split takes a regex; "a|b" yields two entries.
    String[] containers = containersStr.trim().split("\\|");
    List<UsedContainer> result = new ArrayList<UsedContainer>();
    for (String container : containers) {
      String[] values = container.trim().split(" ");
      for (int i = 0; i < values.length; i++) {
        try {
          // A field that decodes to an empty string becomes null, so "tomcat  9" (two spaces)
          // yields "tomcat", null, "9".
          values[i] = URLDecoder.decode(values[i], "UTF-8");
          if (values[i].isEmpty()) values[i] = null;
        } catch (Exception e) {
          // If decoding throws, the field keeps its raw encoded text.
          log.warn("bad encoding in " + values[i], e);
        }
      }
      if (values.length == 0) {
        log.error("Incorrect format of container string '" + containersStr + "': container info is a blank string");
      } else {
        // Pads with nulls or cuts extra fields so there are exactly four constructor arguments:
        // "tomcat 9" becomes "tomcat", "9", null, null, and a fifth field would be dropped.
        values = Arrays.copyOf(values, 4);
        result.add(new UsedContainer(values[0], values[1], values[2], values[3]));
      }
    }
    return result.toArray(new UsedContainer[0]);
  }

  private boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  private void reportUsedContainer(String containerInfo) {
    // Blank input is rejected here, before any transaction starts.
    if (isBlank(containerInfo)) throw new IllegalArgumentException("Reported container name should bo non-blank string!");

    // Each try reads the current string, builds the merged one and hands both to a fresh
    // transaction. If the run aborts, the loop reads again and retries with no limit. It returns
    // only after a run succeeds.
    while (true) {
      try {
        PreferencesTransaction tx = new PreferencesTransaction();
        String usedContainers = prefs.get(PREF_KEY_USED_CONTAINERS);
        String updatedUsedContainers = composeContainersStr(containerInfo, usedContainers);
        tx.put(PREF_KEY_USED_CONTAINERS, usedContainers, updatedUsedContainers);
        prefs.run(tx);
        return;
      } catch (PreferencesTransaction.TransactionAbortedException e) {
        log.debug("concurrent modification when saving used containers, retrying", e);
      }
    }
  }

  private String composeContainersStr(String containerInfo, String containersStr) {
    containerInfo = containerInfo.trim();
    // With nothing stored, or with the stored string equal to the new entry, the trimmed entry
    // alone becomes the value.
    if (isBlank(containersStr) || containersStr.equals(containerInfo)) return containerInfo;

    // Insertion order puts the new entry first and drops later duplicates: entry "b" over stored
    // "a|b" gives "b|a".
    Set<String> containers = new LinkedHashSet<String>();
    containers.add(containerInfo);
    for (String container : containersStr.trim().split("\\|")) containers.add(container.trim());

    StringBuilder sb = new StringBuilder();
    for (String s : containers) {
      sb.append(s);
      sb.append('|');
    }
    // Removes the trailing "|"; the set holds at least the new entry, so the length is at least 2
    // here.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  public StatisticsCollector.ItemAddedListener createListener() {
    return new ContainerIdentifierListener();
  }

  private class ContainerIdentifierListener implements StatisticsCollector.ItemAddedListener {

    @Override
    public void itemAdded(String key, String encodedValues) {
      // The null check stops null values from reaching reportUsedContainer, which would throw; a
      // blank non-null value still throws there.
      if ("container-inf".equals(key) && encodedValues != null) {
        reportUsedContainer(encodedValues); // registers it in storage
      }
    }

    @Override
    public String getType() {
      return "container-id";
    }
  }

  public void clearUsedContainers() {
    prefs.remove(PREF_KEY_USED_CONTAINERS);
  }

}
