/*
 * Resolves class names against a ClassInfoRegistry after rename mapping. On a miss, it falls back
 * to the subclass's hasClass, which may process the class resource so that a second registry
 * lookup finds it.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegistryClassLoader implements ClassRepository{

  private static final Logger log = LoggerFactory.getLogger(RegistryClassLoader.class);

  private final ClassInfoRegistry registry;

  private final RenameRegistry names;

  public RegistryClassLoader(ClassInfoRegistry registry, RenameRegistry names) {
    this.registry = registry;
    this.names = names;
  }

  @Override
  public final ClassInfoRegistry getRegistry() {
    return registry;
  }

  @Override
  public final ClassDescriptor findClass(String classNameJdk) throws ClassNotFoundException {
    // For example, com.example.Foo becomes com/example/Foo before rename mapping.
    final String classNameJvm = classNameJdk.replace('.', '/');
    final String runtimeName = names.mapClassName(classNameJvm);
    ClassDescriptor result = registry.findClassId(runtimeName);
    // A cache hit is returned even when its descriptor is null; only the lookup after hasClass
    // insists on a descriptor.
    if (result != null) {
      log.trace("Found {} from cache.", classNameJvm);
      return result;
    }
    final String resourceName = ClassNameMapper.toResourceName(classNameJvm);
    try {
      if (hasClass(resourceName)) {
        result = registry.findClassId(runtimeName);
        if (result != null && result.descriptor != null) {
          return result;
        } else {
          throw new ClassNotFoundException("Could not find class info from registry: " + classNameJdk);
        }
      } else {
        throw new ClassNotFoundException("Could not find class " + classNameJdk);
      }
    } catch (IOException e) {
      throw new ClassNotFoundException("Could not load class " + classNameJdk, e);
    }
  }

  protected abstract boolean hasClass(String resourceName) throws IOException;

}
