/*
 * Version-specific lookups of a module's Gradle facet, its Gradle project path and its selected
 * build variant, with SyncRequiredException signalling unavailable data.
 */
package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;

public interface GradleCompat {

  boolean hasGradleFacet(Module module);

  String getGradlePath(Module module) throws SyncRequiredException;

  String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException;
}
