package org.zeroturnaround.jrebel.jackson2.afterburner;

import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Tracks the bean classes reloaded since AfterBurner last generated their classes.
 */
public class AfterBurnerCEL implements ClassEventListener {

  private final Set<Class<?>> reloaded = WeakUtil.createWeakHashSet();

  public void onClassEvent(int eventType, Class<?> klass) {
    synchronized (reloaded) {
      reloaded.add(klass);
    }
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

  /** Whether the class was reloaded since the last call for it. */
  public boolean shouldRecreateGeneratedClass(Class<?> klass) {
    synchronized (reloaded) {
      return reloaded.remove(klass);
    }
  }
}
