package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.module.Module;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import org.jetbrains.android.facet.AndroidFacet;

/**
 * The Gradle names of an Android module: its project name and the build variant selected in the IDE.
 */
public class ApplicationIds {

  public static String getGradleId(Module module) {
    return module.getName();
  }

  /** The applicationId of the module's Android facet. */
  public static String getApplicationId(Module module) throws SyncRequiredException {
    AndroidFacet facet = AndroidFacet.getInstance(module);
    if (facet == null) {
      throw new SyncRequiredException();
    }
    return AppIdResolver.getApplicationId(facet);
  }

  public static String getBuildType(Module module) throws SyncRequiredException {
    AndroidFacet facet = AndroidFacet.getInstance(module);
    if (facet == null) {
      throw new SyncRequiredException();
    }
    return CompatProvider.getGradleCompat().getBuildVariantName(facet);
  }
}
