package com.talnolio.jrebel.bundled.javax.servlet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so reflection can read it, and allowed only on types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlesTypes {

  /**
   * Specifies an array of classes or interfaces that the annotated type
   * can handle.
   *
   * @return an array of Class objects to be handled.
   */
  Class[] value();
}
