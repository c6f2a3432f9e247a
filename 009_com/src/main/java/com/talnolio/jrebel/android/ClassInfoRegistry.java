/*
 * Keeps class metadata in two stages: registerClassInfo and putPendingClassId write into the
 * public pending maps, and flushPending copies those entries into the private committed maps and
 * then clears the pending ones. Lookups such as findClassId, getClassInfo and getDependencies
 * check pending entries before committed ones, so a class registered since the last flush can be
 * found at once. Class ids are keyed by class name with "fixed" or "reloadable" appended.
 * Dependencies map a class name to the descriptors that depend on it. Each reloadable class also
 * gets a RuntimeClassInfoWrapper published through sharedClassInfoHandler.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;
import com.talnolio.jrebel.android.runtime.json.classinfo.RuntimeClassInfoWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for all loaded class info
 *
 */
public class ClassInfoRegistry implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(ClassInfoRegistry.class);

  // committed class infos
  private final Map<ClassDescriptor, ClassInfo> registeredClassInfos = new HashMap<ClassDescriptor, ClassInfo>();
  /**
   * Committed ids, keyed by class name plus "fixed" or "reloadable", so "a/B" registered as fixed
   * is stored under "a/Bfixed".
   */
  private final Map<String, ClassDescriptor> classIds = new HashMap<String, ClassDescriptor>();
  /**
   * Receives one wrapper per reloadable registration, keyed by the class name converted to runtime
   * and then JDK form.
   */
  public final SharedClassInfoHandler sharedClassInfoHandler = new SharedClassInfoHandler();

  // committed dependencies between class id-s
  // key: class name, value: set of class ids that depend on it
  private final Map<String, Set<ClassDescriptor>> committedDependencies = new HashMap<String, Set<ClassDescriptor>>();


  // pending class infos
  public final Map<ClassDescriptor, ClassInfo> pendingClassInfos = new HashMap<ClassDescriptor, ClassInfo>();
  /**
   * Uses the same name-plus-suffix keys as classIds; flushPending copies these entries into
   * classIds.
   */
  public final Map<String, ClassDescriptor> pendingClassIds = new HashMap<String, ClassDescriptor>();

  // pending dependencies between class ids
  // key: class name, value: set of class ids that depend on it
  public final Map<String, Set<ClassDescriptor>> pendingDependencies = new HashMap<String, Set<ClassDescriptor>>();

  public ClassInfoRegistry() {
    // a descriptor is created bound to this registry
    new ClassDescriptor(this);
  }

  public final Collection<ClassDescriptor> getRegisteredClassIds() {
    // Returns the committed map's live key view only, so classes registered since the last
    // flushPending are not included.
    return registeredClassInfos.keySet();
  }

  /**
   * Register new initial class info from a (data)class file.
   *
   * @param loaderId   the loader the class belongs to
   * @param classInfo  the original class info instance
   * @param mutable    reloadable or fixed
   * @param loader     passed on when collecting field info
   */
  public final void registerClass(ClassRepository loaderId, ClassInfo classInfo, boolean mutable, PhaseHolder loader) {
    // Initial registrations carry no resource, so the descriptor is built with a null resource.
    registerClassInfo(loaderId, classInfo, mutable, null, loader);
  }

  public final void putPendingClassId(ClassDescriptor classId) {
    String key = classId.name;
    String token = "";
    // Builds the same key as registerClassInfo, e.g. "a/B" with mutable true becomes
    // "a/Breloadable".
    token = (classId.mutable) ? "reloadable" : "fixed";
    key = key + token;
    pendingClassIds.put(key, classId);
  }

  public final void registerClassInfo(ClassRepository loaderId, ClassInfo classInfo, boolean reloadable, Resource resource, PhaseHolder phase) {
    logger.trace("register new class info for class {}", classInfo.getCurrent().name);

    // A modified class uses its versioned name, so the new version gets keys of its own instead of
    // overwriting the original name's entries.
    String name = classInfo.isModified() ? classInfo.getVersionedName() : classInfo.loadedInfo.name;
    ClassDescriptor superClassId;
    // A class with no super name gets the shared ClassDescriptor.objectType rather than a new
    // descriptor, so all such classes share one key in pendingClassInfos.
    if (classInfo.loadedInfo.superName == null || classInfo.loadedInfo.superName.equals("")) {
      superClassId = ClassDescriptor.objectType;
    } else {
      // Names containing "$$M$" take access, super name and interfaces from the current data; all
      // others take them from the data as first loaded.
      ClassInfoData current = name.contains("$$M$") ? classInfo.getCurrent() : classInfo.loadedInfo;
      superClassId = new ClassDescriptor(this,
        name, loaderId, current.access, current.superName, current.interfaces, classInfo.isInterface(), reloadable, resource);
    }

    ClassInfo previous;
    // A repeated registration under an equal descriptor replaces the earlier pending info; the
    // replacement is only logged.
    if ((previous = pendingClassInfos.put(superClassId, classInfo)) != null) {
      logger.debug("class with same name {} already present in loader ID {}", classInfo.getCurrent().name, loaderId);
    }

    String out = reloadable ? "reloadable" : "fixed";
    logger.trace("register ClassId for {} with ID {} ", classInfo.getCurrent().name, out);
    // Fixed and reloadable registrations of the same name sit under different keys, so both can
    // exist at once.
    pendingClassIds.put(name + out, superClassId);

    if (reloadable) {
      // collect declared method info
      ReflectionInfo declaredInfo = new ReflectionInfo();

      // Reflection data is skipped only for a name excluded by ClassNameMapper at version 0; in
      // that case the wrapper carries an empty ReflectionInfo.
      if (!(ClassNameMapper.isExcluded(classInfo.loadedInfo.name) && classInfo.version == 0)) {
        ArrayList methodInfoList = new ArrayList<>();
        classInfo.addMethods(classInfo.loadedInfo.getMethods(), methodInfoList);
        declaredInfo.updateDeclaredMethods(methodInfoList);

        // collect declared field info
        ArrayList fieldInfoList = new ArrayList<>();
        classInfo.addFields(classInfo.loadedInfo.getFields(), fieldInfoList, phase);
        declaredInfo.updateDeclaredFields(fieldInfoList);

        // collect declared constructor info
        ArrayList constructorInfoList = new ArrayList<>();
        classInfo.addConstructors(classInfo.loadedInfo.getConstructors(), constructorInfoList);
        declaredInfo.updateDeclaredConstructors(constructorInfoList);

        declaredInfo.getAnnotations().addAll(classInfo.getCurrent().annotations);
      }

      RuntimeClassInfoWrapper wrapper =
        new RuntimeClassInfoWrapper(classInfo.getCurrent().access, ClassNameMapper.toJdkName(ClassNameMapper.toRuntimeName(classInfo.loadedInfo.name)),
          classInfo.version, classInfo.isInterface(), classInfo.structurallyChanged, classInfo.hasSwitchMap, declaredInfo, null, null, classInfo.getCurrent().innerAccess, classInfo.buildAnnotationClassInfo(), classInfo.getCurrent().serialVersionUID
        );

      // Keyed by the registered name, which for a modified class is the versioned name, not the
      // loaded name used inside the wrapper.
      sharedClassInfoHandler.putWrapper(ClassNameMapper.toJdkName(ClassNameMapper.toRuntimeName(name)), wrapper);

      // Resolved before the "$$M$" swap below, so superClass comes from the descriptor built
      // above.
      ClassDescriptor superClass = superClassId.resolveClass();

      // For "$$M$" names the dependency is recorded for the descriptor looked up by the original
      // class name from Conventions.originalClassName.
      if (superClassId.name.contains("$$M$")) {
        String originalClassData = Conventions.originalClassName(superClassId.name);
        superClassId = superClassId.lookupClass(originalClassData);
      }
      // Stores superClassId in the pending set under superClass.name, so
      // getDependencies(superClass.name) returns it.
      addDependency(superClassId, superClass);

      // handle nested class dependencies
      if ((name = classInfo.getCurrent().name).contains("$")) {
        ClassDescriptor outerClass = name.contains("$$Lambda$") ? findClassId(name.substring(0, name.indexOf("$$Lambda$"))) : findClassId(LambdaBytecodeUtils.stripLambdaSuffix(name));
        if (outerClass != null) {
          logger.debug("adding reload dependency for {} to outer class {}", superClassId.name, outerClass.name);
          addDependency(superClassId, outerClass);
        }
      }

      // a class whose superclass is already loaded counts as loaded too
      if (superClass.loaded) {
        superClassId.loaded = true;
      }
    } else {
      // a fixed class with a reloadable superclass counts as loaded
      ClassDescriptor cl = superClassId.getSuperClass();
      if (cl != null && cl.mutable) {
        superClassId.loaded = true;
      }
    }
  }

  public final void unregisterClass(String className) {
    // Callers pass the bare class name, so both suffixed keys are tried.
    removeClassId(className, "fixed");
    removeClassId(className, "reloadable");
  }

  private void removeClassId(String className, String type) {
    String key = className + type;
    // Only committed maps are touched; a pending entry for the same name survives and is committed
    // again by the next flushPending.
    ClassDescriptor classId = classIds.remove(key);
    registeredClassInfos.remove(classId);
    if (classId != null) {
      Set<ClassDescriptor> dependencies;
      // Removes the id from the committed set stored under its descriptor field, not under its
      // name.
      if ((dependencies = committedDependencies.get(classId.descriptor)) != null) {
        dependencies.remove(classId);
      }
    }
  }

  /**
   * Search order is pending fixed, committed fixed, pending reloadable, committed reloadable, so a
   * fixed id wins when both exist; null when none match.
   */
  public final ClassDescriptor findClassId(String key) {
    String findKey = key + "fixed";
    ClassDescriptor id;

    if ((id = pendingClassIds.get(findKey)) != null) {
      return id;
    }

    if ((id = classIds.get(findKey)) != null) {
      return id;
    }

    findKey = key + "reloadable";
    if ((id = pendingClassIds.get(findKey)) != null) {
      return id;
    }

    return classIds.get(findKey);
  }

  public final ClassDescriptor getClassId(String name) {
    ClassDescriptor classId;
    if ((classId = findClassId(name)) == null) {
      // Unlike findClassId, a missing id is an error here instead of a null result.
      throw new IllegalStateException("classId not yet created for " + name);
    }
    return classId;
  }

  public final ClassInfo getClassInfo(ClassDescriptor classId) {
    ClassInfo classInfo;
    // Pending is checked first, so an unflushed registration shadows the committed info for an
    // equal descriptor.
    if ((classInfo = pendingClassInfos.get(classId)) != null) {
      return classInfo;
    }
    return registeredClassInfos.get(classId);
  }

  private void addDependency(ClassDescriptor node, ClassDescriptor dependency) {
    Set<ClassDescriptor> nodes;
    // The set is created on first use; adding the same descriptor twice leaves one entry.
    if ((nodes = pendingDependencies.get(dependency.name)) == null) {
      nodes = new HashSet<ClassDescriptor>();
      pendingDependencies.put(dependency.name, nodes);
    }
    nodes.add(node);
  }


  /**
   * Find class id-s which has dependency to provided class name argument.
   */
  public final Set<ClassDescriptor> getDependencies(String className) {
    Set<ClassDescriptor> result;
    // With pending entries, committed ones are merged into the pending set itself and that live
    // set is returned; with committed only, a synchronized copy is returned; otherwise null.
    if ((result = pendingDependencies.get(className)) != null) {
      Set<ClassDescriptor> committed;
      if ((committed = committedDependencies.get(className)) != null) {
        result.addAll(committed);
      }
      return result;
    }

    if ((result = committedDependencies.get(className)) != null) {
      return Collections.synchronizedSet(new HashSet<ClassDescriptor>(result));
    }
    return null;
  }

  public final void flushPending() {
    // flush dependency changes
    if (!pendingDependencies.isEmpty()) {
      // Pending sets are added into existing committed sets rather than replacing them.
      for (String key : pendingDependencies.keySet()) {
        // pending ids that has new dependency to provided key
        Set<ClassDescriptor> pending = pendingDependencies.get(key);
        for (ClassDescriptor classId : pending) {
          Set<ClassDescriptor> committed;
          if ((committed = committedDependencies.get(key)) == null) {
            committed = new HashSet<ClassDescriptor>();
            committedDependencies.put(key, committed);
          }
          committed.add(classId);
        }
      }
    }
    // flush new class id-s and class infos
    if (!pendingClassIds.isEmpty()) {
      // A pending id replaces any committed id under the same key.
      for (String name : pendingClassIds.keySet()) {
        ClassDescriptor id = pendingClassIds.get(name);
        classIds.put(name, id);
      }
    }

    if (!pendingClassInfos.isEmpty()) {
      for (ClassDescriptor id : pendingClassInfos.keySet()) {
        ClassInfo info = pendingClassInfos.get(id);
        registeredClassInfos.put(id, info);
      }
    }

    // Clearing comes after all three copy steps; clearing earlier would drop entries that were
    // never committed.
    pendingDependencies.clear();
    pendingClassIds.clear();
    pendingClassInfos.clear();
  }
}
