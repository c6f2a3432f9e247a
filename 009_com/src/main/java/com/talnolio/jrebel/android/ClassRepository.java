/*
 * Looks up class descriptors by class name and exposes their registry.
 */
package com.talnolio.jrebel.android;

public interface ClassRepository {

  ClassDescriptor findClass(String className) throws ClassNotFoundException;

  ClassInfoRegistry getRegistry();

}
