package com.android.builder.model;

/** Stand-in for the Android Gradle model's Variant (com.android.tools.build:builder-model, not on Maven Central). */
public interface Variant {
  String getName();
}
