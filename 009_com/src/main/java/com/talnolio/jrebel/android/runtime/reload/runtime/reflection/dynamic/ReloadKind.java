package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

/**
 * The kinds of reloads.
 */
public enum ReloadKind {

  /** A reload of Java classes. */
  CLASSES,

  /** A reload of any other kind of resource from the classpath. */
  CLASSPATH_RESOURCES,

  /** A reload of Android resources. */
  ANDROID_RESOURCES

}
