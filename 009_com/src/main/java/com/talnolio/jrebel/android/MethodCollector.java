/*
 * Gathers members across a class hierarchy for instrumentation. For the classes marked `mutable`
 * in a superclass chain it collects keys for protected instance fields. For a list of classes it
 * collects instance methods that are public, protected, or package-private when the owner matches.
 * Class info comes from the registry when present. Otherwise the declared methods are read, and if
 * loading them throws a `LinkageError` the stored base info is used. `TypeIndex` carries the
 * registry for the package check and an optional map from type names to source URLs. That map is
 * used to drop fallback methods whose signature types resolve from more than one source.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.CountingMonitor;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

public final class MethodCollector {

  static {
    // An instance is constructed once when this class is initialized and is not kept.
    new CountingMonitor();
  }

  /**
   * Despite the name, this collects protected non-static fields. Keys compare by name and
   * descriptor only, and the class's own fields are added before recursing. So a field redeclared
   * by a subclass keeps the subclass entry, and the superclass copy is ignored.
   */
  public static Collection<MethodKey> collectProtectedMethods(ClassContext superClassContext, ClassDescriptor cn) {
    Collection<MethodKey> allProtectedMethods = new HashSet<MethodKey>();
    // Classes not marked `mutable` add nothing themselves, but their superclasses are still
    // visited.
    if (cn.mutable) {
      LinkageError error = null;
      try {
        ClassInfo info = cn.loader.getClassInfo(cn);
        // A null class info yields no fields rather than an error.
        FieldInfo[] fields = (info != null) ? info.baseInfo.getFields().toArray(new FieldInfo[0]) : new FieldInfo[0];
        for (FieldInfo fld : fields) {
          if (!Modifier.isStatic(fld.access) && Modifier.isProtected(fld.access)) {
            // only protected instance fields
            allProtectedMethods.add(new MethodKey(fld.getName(), fld.getDescriptor(), cn, fld.access));
          }
        }
      } catch (NoClassDefFoundError e) {
        error = e;
      } catch (ClassCircularityError e) {
        error = e;
      } catch (LinkageError e) {
        error = e;
      }
      // After a linkage failure, the base info from `findMembers` is tried. If that yields null,
      // the original error is rethrown. Keys added before the failure are not duplicated, because
      // the set dedupes equal keys.
      if (error != null) {
        ClassInfoData ci = findMembers(cn);
        if (ci == null) {
          throw error;
        }
        for (FieldInfo f : ci.getFields()) {
          if (!Modifier.isStatic(f.access) && Modifier.isProtected(f.access)) {
            allProtectedMethods.add(new MethodKey(f.getName(), f.getDescriptor(), cn, f.access));
          }
        }
      }
    }
    if (cn.getSuperClass() != null) {
      allProtectedMethods.addAll(collectProtectedMethods(superClassContext, cn.getSuperClass()));
    }
    return allProtectedMethods;
  }

  public static final class TypeIndex {

    final ClassRepository registry;

    final MultiValueMap pendingTypes;

    TypeIndex(ClassRepository registry, boolean track) {
      this.registry = registry;
      // The decorated map stores a `HashSet` per key, so the same URL recorded twice for one type
      // name counts once. Without tracking this stays null, and both `recordSignatureTypes` and
      // `hasMultipleSources` then do nothing.
      pendingTypes = track ? MultiValueMap.decorate(new HashMap(), HashSet.class) : null;
    }
  }

  public static TypeIndex createIndex(ClassRepository registry, boolean track) {
    return new TypeIndex(registry, track);
  }

  public static Set<MethodInfo> collectMethods(int maxAllowedVersion, RuntimeOptions ctx, List<ClassDescriptor> hierarchy, String className, TypeIndex index) {
    Set<MethodInfo> allMethods = new HashSet<MethodInfo>();

    // Classes are processed in list order, and a method equal to one already collected is skipped.
    // Earlier entries in the hierarchy therefore win.
    for (ClassDescriptor cn : hierarchy) {
      ClassInfo info = ctx.getClassRegistry().getClassInfo(cn);
      if (info != null) {
        addMethods(maxAllowedVersion, cn, className, info.loadedInfo.getMethods(), allMethods, index);
      } else {
        LinkageError error = null;
        try {
          addMethodArray(maxAllowedVersion, cn, className, cn.getDeclaredMethods(), allMethods, index, ctx);
        } catch (NoClassDefFoundError e) {
          error = e;
        } catch (ClassCircularityError e) {
          error = e;
        } catch (LinkageError e) {
          error = e;
        }
        if (error != null) {
          // fall back to the stored class data
          ClassInfoData ci = findMembers(cn);
          if (ci == null) {
            throw error;
          }
          Collection<MethodInfo> allMethodsCandidate = ci.getMethods();
          // Fallback methods are screened against the class lookup only when the class has one.
          // Without a lookup, every stored method goes on to the usual access and version checks.
          if (cn.classLookup != null) {
            allMethodsCandidate = filterByType(cn.classLookup, allMethodsCandidate, allMethods, index);
          }
          addMethods(maxAllowedVersion, cn, className, allMethodsCandidate, allMethods, index);
        }
      }
    }

    return allMethods;
  }

  private static void addMethods(int maxAllowedVersion, ClassDescriptor cn, String className, Collection<MethodInfo> methods, Set<MethodInfo> allMethods, TypeIndex index) {
    new HashMap<String, MethodInfo>();
    ClassRepository registry = cn.classLookup;

    for (MethodInfo m : methods) {
      if (allMethods.contains(m)) {
        continue;
      }
      if (Modifier.isStatic(m.access)) {
        // only instance methods
        continue;
      }
      // A non-public, non-protected method survives only if it is package-private and
      // `matchesLoader` confirms the target class shares its name and registry. Private methods
      // are always dropped.
      if (!Modifier.isPublic(m.access) && !Modifier.isProtected(m.access) && (Modifier.isPrivate(m.access) || !matchesLoader(className, index.registry, cn))) {
        continue;
      }
      // A `maxAllowedVersion` of -1 disables the check. With a limit of 3, a method whose order is
      // 5 is skipped.
      if (maxAllowedVersion != -1 && maxAllowedVersion < ConstructorOrder.getOrder(cn, m)) {
        continue;
      }
      recordSignatureTypes(registry, m, index);
      allMethods.add(m);
    }
  }

  private static void addMethodArray(int maxAllowedVersion, ClassDescriptor cn, String className, MethodInfo[] methods, Set<MethodInfo> allMethods, TypeIndex index, RuntimeOptions ctx) {
    new HashMap<String, MethodInfo>();
    ClassRepository registry = cn.classLookup;
    for (MethodInfo java : methods) {
      int access = java.access;
      // Each declared method is rebuilt as a new `MethodInfo` bound to the runtime options before
      // any checks. Methods whose names are rebel methods by `Conventions` are dropped here as
      // well as statics.
      MethodInfo m = new MethodInfo(java.owner, access, access, java.getName(), java.getDescriptor(), java.getExceptions(), ctx, true);
      if (allMethods.contains(m)) {
        continue;
      }
      if (!Modifier.isPublic(m.access) && !Modifier.isProtected(m.access) && (Modifier.isPrivate(m.access) || !matchesLoader(className, index.registry, cn))) {
        continue;
      }
      if (Modifier.isStatic(m.access) || Conventions.isRebelMethod(m.getName())) {
        // only instance methods
        continue;
      }
      if (maxAllowedVersion != -1 && maxAllowedVersion < ConstructorOrder.getOrder(cn, m)) {
        continue;
      }
      recordSignatureTypes(registry, m, index);
      allMethods.add(m);
    }
  }

  /**
   * Runs only when the class has a registry and the index tracks types. It looks up the return
   * type and each argument type in that registry.
   */
  private static void recordSignatureTypes(ClassRepository registry, MethodInfo m, TypeIndex index) {
    if (registry == null || index.pendingTypes == null) {
      return;
    }
    org.objectweb.asm.commons.Method asmMethod = new org.objectweb.asm.commons.Method(m.getName(), m.getDescriptor());
    isLoadedBy(registry, asmMethod.getReturnType());
    for (org.objectweb.asm.Type type : asmMethod.getArgumentTypes()) {
      isLoadedBy(registry, type);
    }
  }

  private static ClassInfoData findMembers(ClassDescriptor cn) {
    ClassInfo ci = cn.loader.getClassInfo(cn);
    return ci.baseInfo;
  }

  private static boolean matchesLoader(String className, ClassRepository registry, ClassDescriptor cn) {
    // A descriptor named `a/b/C` becomes `a.b.C` before being mapped to its runtime name. The
    // registry must also be the very same object as the class's lookup.
    String cnName = cn.name.replace('/', '.');
    return className.equals(ClassNameMapper.toRuntimeName(cnName)) && registry == cn.classLookup;
  }

  public static Set<MethodInfo> withoutFinal(Set<MethodInfo> allMethods) {
    // Works on a copy, so the caller's set is left unchanged. It drops final methods, `finalize`,
    // `runFinalizer` and native `fillInStackTrace`.
    allMethods = new HashSet<MethodInfo>(allMethods);
    for (Iterator<MethodInfo> i = allMethods.iterator(); i.hasNext(); ) {
      MethodInfo node = i.next();
      if (   Modifier.isFinal(node.access)
          || node.getName().equals("finalize")
          || node.getName().equals("runFinalizer")
          || (Modifier.isNative(node.access) && node.getName().equals("fillInStackTrace"))) {
        i.remove();
      }
    }
    return allMethods;
  }

  private static Set<MethodInfo> filterByType(ClassRepository registry, Collection<MethodInfo> allMethodsCandidate, Set<MethodInfo> allMethods, TypeIndex index) {
    // A candidate is removed if any class type in its signature is absent from the registry, or if
    // any such type has more than one recorded source. Candidates already collected are kept here
    // and skipped later by `addMethods`.
    allMethodsCandidate = new HashSet<MethodInfo>(allMethodsCandidate);
    for (Iterator<MethodInfo> i = allMethodsCandidate.iterator(); i.hasNext(); ) {
      MethodInfo ci = i.next();
      if (allMethods.contains(ci)) {
         continue;
      }
      boolean isLoadableByContextClassLoader;
      org.objectweb.asm.Type type;
      org.objectweb.asm.commons.Method asmMethod = new org.objectweb.asm.commons.Method(ci.getName(), ci.getDescriptor());
      org.objectweb.asm.Type returnType = asmMethod.getReturnType();
      // Arrays are reduced to their element type, and primitive or `java.*` types become null.
      // `isLoadedBy` accepts null, so those types never cause removal.
      returnType = unwrapArrayType(returnType);
      org.objectweb.asm.Type collidingType = null;
      isLoadableByContextClassLoader = isLoadedBy(registry, returnType);
      if (isLoadableByContextClassLoader) {
        if (hasMultipleSources(index.pendingTypes, returnType)) {
          collidingType = returnType;
        }
      }
      // The argument types are checked only if the return type passed. The first failing or
      // colliding argument ends the scan.
      if (isLoadableByContextClassLoader && collidingType == null) {
        for (org.objectweb.asm.Type t : asmMethod.getArgumentTypes()) {
          type = t;
          type = unwrapArrayType(type);
          isLoadableByContextClassLoader = isLoadedBy(registry, type);
          if (!isLoadableByContextClassLoader) {
            break;
          }
          if (hasMultipleSources(index.pendingTypes, type)) {
            collidingType = type;
            break;
          }
        }
      }
      if (!isLoadableByContextClassLoader) {
        i.remove();
        continue;
      }
      if (collidingType != null) {
        i.remove();
        continue;
      }
    }
    return (Set<MethodInfo>) allMethodsCandidate;
  }

  private static boolean hasMultipleSources(MultiValueMap pendingTypes, org.objectweb.asm.Type type) {
    if (pendingTypes == null || type == null) {
      return false;
    }
    @SuppressWarnings("unchecked")
    Collection<URL> urls = pendingTypes.getCollection(type.getClassName());
    if (urls == null || urls.size() <= 1) {
      return false;
    }
    List<URL> filteredURLs = new ArrayList<URL>();
    List<URL> bundleURLs = new ArrayList<URL>();
    for (URL url : urls) {
      // URLs are split by whether their protocol is `bundleresource`. One bundle URL plus one file
      // URL gives false, while two file URLs, or two bundle URLs, give true.
      if ("bundleresource".equals(url.getProtocol())) {
        bundleURLs.add(url);
      } else {
        filteredURLs.add(url);
      }
    }
    if (filteredURLs.size() > 1 || bundleURLs.size() > 1) {
      return true;
    }
    return false;
  }

  private static boolean isLoadedBy(ClassRepository registry, org.objectweb.asm.Type type) {
    // primitive, void and java.* types need no lookup
    if (type == null) {
      return true;
    }
    if (registry.getRegistry().findClassId(type.getInternalName()) != null) {
      return true;
    }
    return false;
  }

  private static org.objectweb.asm.Type unwrapArrayType(org.objectweb.asm.Type type) {
    for (;;) {
      if (type == null) {
        return null;
      }
      if (type.getSort() != org.objectweb.asm.Type.ARRAY) {
        break;
      }
      type = type.getElementType();
    }
    // For example, `[[Lcom/x/Foo;` yields `com.x.Foo`, while `[I` and `Ljava/lang/String;` yield
    // null.
    if (type.getSort() == org.objectweb.asm.Type.OBJECT && !type.getClassName().startsWith("java.")) {
      return type;
    } else {
      return null;
    }
  }

  /**
   * True when the class or any ancestor is marked `mutable`.
   */
  public static boolean isReloadable(ClassDescriptor cn) {
    if (cn.mutable) {
      return true;
    }
    if (cn.getSuperClass() != null && isReloadable(cn.getSuperClass())) {
      return true;
    }
    return false;
  }

  public static MethodInfo findInstanceMethod(ClassDescriptor cl, String name, String desc) {
    // Walks upward from `cl` and returns the first non-static match in the current class info. A
    // static match does not stop the walk, and classes with no info are passed over.
    for (; cl != null; cl = cl.getSuperClass()) {
      final ClassInfo info = cl.loader.getClassInfo(cl);
      if (info != null) {
        final MethodInfo mi = info.getCurrent().findMethod(name, desc);
        if (mi != null && !Modifier.isStatic(mi.access)) {
          return mi;
        }
      }
    }
    return null;
  }

  public static final class MethodKey {
    public final String name, desc;
    public final ClassDescriptor owner;
    /**
     * The access argument is accepted but not stored. Equality and hashing use only name and
     * descriptor, so keys from different owners compare equal.
     */
    private MethodKey(String name, String desc, ClassDescriptor owner, int access) {
      this.name = name;
      this.desc = desc;
      this.owner = owner;
    }
    @Override
    public final boolean equals(Object obj) {
      if (!(obj instanceof MethodKey)) {
        return false;
      }
      MethodKey mk = (MethodKey)obj;
      return name.equals(mk.name) && desc.equals(mk.desc);
    }
    @Override
    public final int hashCode() {
      return name.hashCode() ^ desc.hashCode();
    }
  }
}
