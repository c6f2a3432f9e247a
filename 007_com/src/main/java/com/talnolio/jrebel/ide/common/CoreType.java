package com.talnolio.jrebel.ide.common;

/** The kind of JRebel agent: the legacy one or the JRebel 6 (griffin) one. */
public enum CoreType {
  LEGACY, JREBEL6
}
