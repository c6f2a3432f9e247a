package com.talnolio.jrebel.android;

/**
 * The current selector table and its strings, as the dynamic proxy support reads them.
 */
public class SignatureRegistry {

  public static SelectorTable getSignatureTable() {
    return ClassNameNormalizer.getSelectorTable();
  }

  public static NameTable getNameTable() {
    return ClassNameNormalizer.getOwnerResolver();
  }
}
