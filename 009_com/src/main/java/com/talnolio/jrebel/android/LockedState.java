package com.talnolio.jrebel.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The reload state the service keeps between reloads and writes with CachedMetadata: the engine's RuntimeOptions,
 * the lock a reload holds, and the device API level it was made for.
 */
public final class LockedState extends RuntimeOptions {

  public transient Semaphore reloadLock = new Semaphore(1);

  public int version;

  public LockedState() {
    super(new ConstructorCache());
  }

  private Object readResolve() {
    reloadLock = new Semaphore(1);
    return this;
  }

  /** The phase only moves on. */
  public void setPhase(ReloadPhase newPhase) {
    if (newPhase.ordinal() < phase.ordinal()) {
      throw new IllegalStateException("Cannot change " + phase + " to " + newPhase);
    }
    phase = newPhase;
  }

  /** Before the metadata of a reload is written: the anonymous classes of this build become the known ones. */
  public void resolveReloadCache() {
    for (Map.Entry<String, List<ClassInfo>> entry : names.classesByRuntimeName.entrySet()) {
      names.classesByName.put(entry.getKey(), entry.getValue());
    }
    names.clearRenameRules();
  }

  /** Once the metadata is written: the classes registered while processing become the registered ones. */
  public void apply() {
    saveMetadata();
  }

  /** After a processing that failed: what it registered and renamed is dropped. */
  public void resetCaches() {
    names.clearRenameRules();
    registry.pendingClassInfos.clear();
    registry.pendingClassIds.clear();
    registry.pendingDependencies.clear();
  }
}
