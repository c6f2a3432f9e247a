package com.talnolio.jrebel.remoting.io;

/**
 * Where a resource goes on the remote server: the classpath or the web root.
 */
public enum ResType {
  classpath,
  web
}
