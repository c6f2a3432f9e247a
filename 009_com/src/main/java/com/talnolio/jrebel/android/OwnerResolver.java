package com.talnolio.jrebel.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The strings the selectors are made of (the shared class indices of SharedClassInfoHandler): a SelectorTable
 * keys a signature by the indices its resolver gives.
 */
public class OwnerResolver extends NameTable {

  public OwnerResolver() {
    this(new HashMap<String, Integer>());
  }

  public OwnerResolver(Map<String, Integer> indices) {
    super(indices);
  }
}
