/*
 * Looks up Gradle data through AndroidGradleFacet from the project.facet.gradle package and
 * through AndroidGradleModel. When the facet or model is absent, the methods throw
 * SyncRequiredException instead of returning null.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.AndroidGradleModel;
import com.android.tools.idea.gradle.project.facet.gradle.AndroidGradleFacet;
import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleCompat23c2 implements GradleCompat {

  private static final Logger log = LoggerFactory.getLogger(GradleCompat23c2.class);

  @Override
  public boolean hasGradleFacet(Module module) {
    return AndroidGradleFacet.getInstance(module) != null;
  }

  @Override
  public String getGradlePath(Module module) throws SyncRequiredException {
    AndroidGradleFacet facet = AndroidGradleFacet.getInstance(module);
    // hasGradleFacet does the same lookup; a null facet here means the module has no Gradle facet,
    // so its path cannot be read.
    if (facet == null) {
      throw new SyncRequiredException();
    }

    return facet.getConfiguration().GRADLE_PROJECT_PATH;
  }

  @Override
  public String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException {
    AndroidGradleModel model = AndroidGradleModel.get(facet);
    // Only a non-null model yields a variant name; otherwise control falls through to the throw.
    if (model != null) {
      return model.getSelectedVariant().getName();
    }
    throw new SyncRequiredException();
  }
}
