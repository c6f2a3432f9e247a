package com.intellij.openapi.application;

/** Stand-in for IntelliJ IDEA's ApplicationManager. */
public class ApplicationManager {
  private static volatile Application application;

  public static Application getApplication() {
    return application;
  }

  public static void setApplication(Application app) {
    application = app;
  }
}
