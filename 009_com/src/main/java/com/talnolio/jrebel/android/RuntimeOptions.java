package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;
import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The reload state the instrumenting steps read: the class records, the anonymous class renames, the constructor
 * numbering and the selector numbering shared with the device runtime, and the class source of the app. The
 * service keeps it between reloads (CachedMetadata's LockedState is one), hence the public fields.
 */
public class RuntimeOptions implements PhaseHolder, ReloadContext, Serializable {
  public ConstructorCache reloadCache;
  public final ClassInfoRegistry registry = new ClassInfoRegistry();
  public final RenameRegistry names = new RenameRegistry();
  private transient OwnerResolver ownerResolver;
  private transient SelectorTable selectorTable;
  private BuildMode buildMode = BuildMode.FULL;
  public ReloadPhase phase = ReloadPhase.INSTRUMENTING;
  public transient ClassRepository classSource;
  private int constructorLimit = -1;

  public RuntimeOptions(ConstructorCache constructorCache) {
    this.reloadCache = constructorCache;
    // the numbering travels to the device with the class infos
    SharedClassInfoHandler shared = registry.sharedClassInfoHandler;
    shared.classIndices = new HashMap<String, Integer>();
    shared.signatureIndices = new HashMap<SignatureKey, Integer>();
    shared.constructorCache = constructorCache.entries;
  }

  @Override
  public ConstructorCache getConstructorCache() {
    return reloadCache;
  }

  @Override
  public ClassInfoRegistry getClassRegistry() {
    return registry;
  }

  public ClassInfoRegistry getClassInfoRegistry() {
    return registry;
  }

  @Override
  public RenameRegistry getRenameRegistry() {
    return names;
  }

  @Override
  public OwnerResolver ownerResolver() {
    if (ownerResolver == null) {
      ownerResolver = new OwnerResolver(registry.sharedClassInfoHandler.classIndices);
    }
    return ownerResolver;
  }

  @Override
  public SelectorTable selectorTable() {
    if (selectorTable == null) {
      selectorTable = new SelectorTable(registry.sharedClassInfoHandler.signatureIndices);
    }
    return selectorTable;
  }

  public BuildMode getBuildMode() {
    return buildMode;
  }

  public void setBuildMode(BuildMode buildMode) {
    this.buildMode = buildMode;
  }

  public ReloadPhase getReloadPhase() {
    return phase;
  }

  public void setReloadPhase(ReloadPhase reloadPhase) {
    this.phase = reloadPhase;
  }

  @Override
  public ReloadPhase getPhase() {
    return phase;
  }

  public ClassRepository getClassSource() {
    return classSource;
  }

  public void setClassSource(ClassRepository classSource) {
    this.classSource = classSource;
  }

  /** After a processing: the classes it registered become the registered ones the next reload starts from. */
  public void saveMetadata() {
    registry.flushPending();
  }

  /** The highest constructor order the constructor selector takes, -1 for all. */
  public int getConstructorLimit() {
    return constructorLimit;
  }

  /** A full build instruments every class; an incremental one renames the anonymous classes it matched. */
  public enum BuildMode {
    FULL, INCREMENTAL;

    public boolean isIncremental() {
      return this == INCREMENTAL;
    }
  }
}
