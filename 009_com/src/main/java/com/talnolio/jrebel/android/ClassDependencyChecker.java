package com.talnolio.jrebel.android;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once the changed classes were unregistered, looks up again the classes that depend on them (their subclasses and
 * inner classes), so that the registry holds them all before the reload is processed.
 */
public final class ClassDependencyChecker {

  private static final Logger log = LoggerFactory.getLogger(ClassDependencyChecker.class);

  public final Set<String> pendingClasses = new LinkedHashSet<String>();

  private final ClassInfoRegistry registry;

  public ClassDependencyChecker(ClassInfoRegistry registry) {
    this.registry = registry;
  }

  public void checkMissingClasses(ClassRepository source) {
    for (String className : pendingClasses) {
      Set<ClassDescriptor> dependents = registry.getDependencies(className.replace('.', '/'));
      if (dependents == null) {
        continue;
      }
      for (ClassDescriptor dependent : dependents) {
        if (registry.findClassId(dependent.name) == null) {
          try {
            source.findClass(ClassNameMapper.toClassName(dependent.name));
          } catch (ClassNotFoundException e) {
            log.debug("class {} depending on {} is gone", dependent.name, className);
          }
        }
      }
    }
  }
}
