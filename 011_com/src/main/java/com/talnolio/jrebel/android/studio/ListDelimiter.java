package com.talnolio.jrebel.android.studio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list is written as one property, its items joined by this delimiter.
 */
@ConfigAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ListDelimiter {
  char value();
}
