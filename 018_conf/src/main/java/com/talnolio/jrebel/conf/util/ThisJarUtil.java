package com.talnolio.jrebel.conf.util;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Utilities for getting the jar path used for starting this app.
 */
public class ThisJarUtil {

  /**
   * Resolved once when the class loads. PARENT_DIR must be declared after THIS_JAR, because static
   * fields are initialized in textual order.
   */
  private static final File THIS_JAR = findJar();
  private static final File PARENT_DIR = getParent(THIS_JAR);


  /**
   * @return this jar or null if not executed as jar
   */
  public static File getJar() {
    return THIS_JAR;
  }


  /**
   * @return true if started from jar
   */
  public static boolean isJar() {
    return THIS_JAR != null;
  }


  /**
   * @return the directory of the jar of null if not executed as jar
   */
  public static File getDir() {
    return PARENT_DIR;
  }


  private static File findJar() {
    return getJarFileForClass(ThisJarUtil.class);
  }


  private static File getParent(File file) {
    return (file == null) ? null : file.getParentFile();
  }


  private static File getJarFileForClass(Class clazz) {
    ClassLoader cl = clazz.getClassLoader();
    // Classes loaded by the bootstrap loader report a null class loader, so the lookup falls back
    // to the system loader.
    if (cl == null) {
      cl = ClassLoader.getSystemClassLoader();
    }
    // The class file is looked up as a resource, for example
    // "com/talnolio/jrebel/conf/util/ThisJarUtil.class", and the jar is taken from the URL found.
    String className = clazz.getName().replace('.', '/') + ".class";
    if (cl == null) {
      return getJarFileForURL(ClassLoader.getSystemResource(className));
    }
    else {
      return getJarFileForURL(cl.getResource(clazz.getName().replace('.', '/') + ".class"));
    }
  }


  private static File getJarFileForURL(URL classUrl) {
    URL jarUrl = ResourceUtils.extractJarFileURL(classUrl);
    return ResourceUtils.getFile(jarUrl);
  }

}
