/*
 * Reads Gradle data through AndroidGradleFacet and AndroidGradleModel, and turns a missing facet
 * or model into SyncRequiredException rather than returning null.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.AndroidGradleModel;
import com.android.tools.idea.gradle.facet.AndroidGradleFacet;
import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;

public class GradleCompat20 implements GradleCompat {

  @Override
  public boolean hasGradleFacet(Module module) {
    return AndroidGradleFacet.getInstance(module) != null;
  }

  @Override
  public String getGradlePath(Module module) throws SyncRequiredException {
    AndroidGradleFacet facet = AndroidGradleFacet.getInstance(module);
    if (facet == null) {
      throw new SyncRequiredException();
    }

    // The project path comes straight from the GRADLE_PROJECT_PATH field of the facet
    // configuration.
    return facet.getConfiguration().GRADLE_PROJECT_PATH;
  }

  public String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException {
    AndroidGradleModel model = AndroidGradleModel.get(facet);
    // A null model means there is no Gradle model for this facet, which the throw below reports as
    // SyncRequiredException.
    if (model != null) {
      return model.getSelectedVariant().getName();
    }
    throw new SyncRequiredException();
  }
}
