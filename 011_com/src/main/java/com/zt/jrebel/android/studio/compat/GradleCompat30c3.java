/*
 * Resolves a module's GradleFacet, its GRADLE_PROJECT_PATH, and the selected variant of the
 * facet's AndroidModuleModel, throwing SyncRequiredException when the facet or model is missing.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet;
import com.android.tools.idea.gradle.project.model.AndroidModuleModel;
import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;

public class GradleCompat30c3 implements GradleCompat {

  @Override
  public boolean hasGradleFacet(Module module) {
    return GradleFacet.getInstance(module) != null;
  }

  @Override
  public String getGradlePath(Module module) throws SyncRequiredException {
    GradleFacet facet = GradleFacet.getInstance(module);
    // A null facet means the module has no Gradle facet, so callers are told to sync rather than
    // given null.
    if (facet == null) {
      throw new SyncRequiredException();
    }

    return facet.getConfiguration().GRADLE_PROJECT_PATH;
  }

  @Override
  public String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException {
    AndroidModuleModel model = AndroidModuleModel.get(facet);
    // A null model skips this block and reaches the throw after it.
    if (model != null) {
      return model.getSelectedVariant().getName();
    }
    throw new SyncRequiredException();
  }
}
