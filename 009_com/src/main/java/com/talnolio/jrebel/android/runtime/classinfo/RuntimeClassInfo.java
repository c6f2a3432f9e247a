/*
 * Holds the reload state of one class: its loader, dotted name, current version, reflection and
 * annotation data, field index map and checksum. The versioned and accessor class names are
 * derived from the name and the version through Conventions. The loading methods resolve the plain
 * or versioned name through the stored loader and rethrow ClassNotFoundException unchecked.
 * refreshVersionedName caches the versioned name and marks the info as versioned.
 */
package com.talnolio.jrebel.android.runtime.classinfo;

import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.util.HashMap;
import java.util.Map;

public final class RuntimeClassInfo {
  private final ClassLoader classLoader;
  public final boolean isInterface;
  private final String className; // dots
  public int version;
  public boolean versioned;
  public boolean hasAccessor;
  public boolean isLoaded;
  public ReflectionInfo reflectionInfo;
  public int flags;
  /**
   * Stays empty until refreshVersionedName runs; it is not recomputed when version changes
   * afterwards.
   */
  public String versionedName = "";
  /**
   * The constructor replaces this default with fInds, so a null argument leaves the field null.
   */
  public Map<String,Integer> fieldIndices = new HashMap<String, Integer>();
  public AnnotationClassInfo annotationInfo;
  public Long checksum;

  public RuntimeClassInfo(ClassLoader classLoader,
                              int flags,
                              String className,
                              int version,
                              boolean isInterface,
                              boolean hasAccessor,
                              boolean isLoaded,
                              ReflectionInfo reflectionInfo,
                              String fileName,
                              String[] annNames,
                              Map<String,Integer> fInds,
                              AnnotationClassInfo annotationClassInfo,
                              Long checksum) {
    this.classLoader = classLoader;
    this.className = className;
    this.version = version;
    this.isInterface = isInterface;
    this.hasAccessor = hasAccessor;
    this.isLoaded = isLoaded;
    this.reflectionInfo = reflectionInfo;
    this.flags = flags;
    this.fieldIndices = fInds;
    this.annotationInfo = annotationClassInfo;
    this.checksum = checksum;
  }

  public final String getVersionedClassName() {
    // The int version becomes its decimal string, for example 3 becomes "3", before Conventions
    // builds the name.
    return Conventions.versionedClassName(className, version+"");
  }

    public final String getAccessorClassName() {
    return Conventions.accessorClassName(className, version+"");
  }

  public final Class<?> getRuntimeClass() {
    // Infos created without a loader can describe a class but cannot load it.
    if (classLoader == null) {
      throw new IllegalStateException("class loader not set for class info " + className);
    }
    try {
      return classLoader.loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public final Class<?> getVersionedClass() {
    if (classLoader == null) {
      throw new IllegalStateException("no class loader set for clas info " + className);
    }
    try {
      return classLoader.loadClass(getVersionedClassName());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Call this again after changing version; otherwise versionedName keeps the name of the earlier
   * version.
   */
  public final void refreshVersionedName() {
    versionedName = getVersionedClassName();
    versioned = true;
  }

}
