package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;

/**
 * Javassist class path over a class loader that finds class files only, and holds the loader weakly.
 */
public class RestrictedLoaderClassPath implements ClassPath {

  private final WeakReference<ClassLoader> loader;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    loader = new WeakReference<ClassLoader>(cl);
  }

  public InputStream openClassfile(String classname) {
    ClassLoader cl = loader.get();
    return cl == null ? null : cl.getResourceAsStream(classname.replace('.', '/') + ".class");
  }

  public URL find(String classname) {
    ClassLoader cl = loader.get();
    return cl == null ? null : cl.getResource(classname.replace('.', '/') + ".class");
  }

  public String toString() {
    return String.valueOf(loader.get());
  }
}
