/*
 * Stand-in for the JRebel agent's API: told by the agent when a class is loaded or reloaded.
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 0;
  int EVENT_LOADED = 1;

  int PRIORITY_DEFAULT = 0;
  int PRIORITY_CORE = 10000;

  /** What a reload changed in a class. */
  enum ChangeType {
    CLASS, METHODS, FIELDS, ANNOTATIONS, HIERARCHY
  }

  void onClassEvent(int eventType, Class<?> klass);

  /** Listeners with a higher priority are told first. */
  int priority();
}
