package com.talnolio.jrebel.android;

/**
 * Session options, such as the current build variant: ResourceSetFactory picks the app's resource package by them.
 */
public final class ProjectOptions {
  private final String variant;
  /** The locale of the resource package to pick, or null for the variant's own. */
  public final String locale;

  public ProjectOptions(String variant, String locale) {
    this.variant = variant;
    this.locale = locale;
  }

  public final String getVariant() {
    return variant;
  }
}
