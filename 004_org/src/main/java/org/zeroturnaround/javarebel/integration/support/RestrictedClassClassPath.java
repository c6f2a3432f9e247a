package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;

/**
 * Javassist class path that finds class files where the given class's own class file is found.
 */
public class RestrictedClassClassPath implements ClassPath {

  private final Class<?> klass;

  public RestrictedClassClassPath(Class<?> klass) {
    this.klass = klass;
  }

  public InputStream openClassfile(String classname) {
    return klass.getResourceAsStream("/" + classname.replace('.', '/') + ".class");
  }

  public URL find(String classname) {
    return klass.getResource("/" + classname.replace('.', '/') + ".class");
  }

  public String toString() {
    return klass.getName() + ".class";
  }
}
