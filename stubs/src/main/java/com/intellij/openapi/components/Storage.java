package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for IntelliJ IDEA's @Storage: a state file ($APP_CONFIG$ is the directory of the idea.config.path property). */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
  String id();

  String file();
}
