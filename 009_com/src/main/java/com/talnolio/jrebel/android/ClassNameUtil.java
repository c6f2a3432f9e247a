package com.talnolio.jrebel.android;

public class ClassNameUtil {

  /** A class name in the internal form the service writes into class infos ("java/io/IOException"). */
  public static String normalize(String className) {
    return className.replace('.', '/');
  }
}
