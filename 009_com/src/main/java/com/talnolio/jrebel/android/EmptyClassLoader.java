/*
 * Registry-only loader, because hasClass never reports a resource.
 */
package com.talnolio.jrebel.android;

final class EmptyClassLoader extends RegistryClassLoader {

  EmptyClassLoader(ClassInfoRegistry registry, RenameRegistry names) {
    super(registry, names);
  }

  @Override
  protected final boolean hasClass(String resourceName) {
    return false;
  }
}
