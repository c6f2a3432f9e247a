/*
 * Decides whether a class implements a given interface, directly or through its superclasses and
 * superinterfaces, by walking descriptors from a ClassRepository. implementsInterface first scans
 * the class's own interface names, then recurses into the resolved superclass, and finally into
 * each resolved interface. superImplements and resolveClass supply the descriptors for that
 * recursion. A class the repository cannot find is logged at trace level and counts as not
 * implementing the interface, so a partly unavailable hierarchy can yield false.
 */
package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceChecker {

  private static final Logger log = LoggerFactory.getLogger(InterfaceChecker.class);

  /**
   * Names use slash form such as java/lang/reflect/InvocationHandler; a descriptor without a
   * lookup throws before any check is made.
   */
  public static boolean implementsInterface(ClassDescriptor descriptor, String interfaceName) {
    final String className = descriptor.name;
    final ClassRepository classLoader;

    if ((classLoader = descriptor.classLookup) == null) {
      throw new NullPointerException("Class " + className + " does not have a ClassLoader.");
    }

    final String[] interfaces;

    if ((interfaces = descriptor.interfaceNames) != null) {
      for (final String implementedInterface : interfaces) {
        if (interfaceName.equals(implementedInterface)) {
          return true;
        }
      }
    }

    final String superName;
    final ClassDescriptor superClassDescriptor;

    // java/lang/Object is skipped, which ends the recursion at the top of each superclass chain.
    if ((superName = descriptor.descriptor) != null && !superName.equals("java/lang/Object") && superImplements(superClassDescriptor = resolveClass(className, classLoader, superName), interfaceName)) {
      return true;
    }

    if (interfaces != null) {
      for (final String implementedInterface : interfaces) {
        final ClassDescriptor interfaceClassDescriptor;

        if (superImplements(interfaceClassDescriptor = resolveClass(className, classLoader, implementedInterface), interfaceName)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A null descriptor, from a failed lookup, yields false instead of an exception.
   */
  private static boolean superImplements(ClassDescriptor classId, String interfaceName) {
    return classId != null && implementsInterface(new ClassDescriptor(classId.classLookup, classId.name, classId.descriptor, classId.interfaceNames), interfaceName);
  }

  /**
   * The slash name is converted through ClassNameMapper.toClassName before the lookup;
   * ClassNotFoundException turns into null.
   */
  private static ClassDescriptor resolveClass(String fromClassName, ClassRepository classLoader, String className) {
    try {
      return classLoader.findClass(ClassNameMapper.toClassName(className));
    } catch (ClassNotFoundException e) {
      log.trace("Could not find class ID for {} for {}", className, fromClassName);
      return null;
    }
  }

}
