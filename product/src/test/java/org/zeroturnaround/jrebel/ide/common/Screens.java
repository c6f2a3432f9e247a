package org.zeroturnaround.jrebel.ide.common;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.licensing.Watcher;

/** Finds the components of a screen and waits for what it shows (the IDE screens' tests). */
public final class Screens {

  private Screens() {
  }

  public static <T> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) found.add(type.cast(c));
      if (c instanceof Container) found.addAll(find((Container) c, type));
    }
    return found;
  }

  /** Runs on the event thread and waits for it. */
  public static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Waits until the licensing watcher has its first status from the licensing (it then polls hourly). */
  public static void waitForLicensingStatus() throws Exception {
    Watcher.init();
    if (!waitFor(() -> Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> "rebel-lwatch".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING))) {
      throw new AssertionError("no licensing status");
    }
  }

  public static boolean waitFor(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      boolean[] met = new boolean[1];
      onEdt(() -> met[0] = condition.getAsBoolean());
      if (met[0]) return true;
      Thread.sleep(50);
    }
    return false;
  }
}
