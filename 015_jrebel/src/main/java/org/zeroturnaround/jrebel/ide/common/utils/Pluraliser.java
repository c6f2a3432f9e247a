package org.zeroturnaround.jrebel.ide.common.utils;

public class Pluraliser {

  public static String pluralise(String word, int count) {
    return count == 1 ? word : word + "s";
  }
}
