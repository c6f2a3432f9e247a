package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * A class event listener with a fixed priority that does nothing by default; register {@link #weak} so that the
 * registration does not keep the listener alive.
 */
public class ClassEventListenerAdapter implements ClassEventListener {

  private final int priority;

  public final ClassEventListener weak;

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = WeakUtil.weakCEL(this);
  }

  public void onClassEvent(int eventType, Class<?> klass) {
  }

  public int priority() {
    return priority;
  }
}
