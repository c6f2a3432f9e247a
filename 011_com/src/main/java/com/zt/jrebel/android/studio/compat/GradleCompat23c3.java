/*
 * Looks up Gradle data through GradleFacet and AndroidModuleModel, and reports a missing facet or
 * model as SyncRequiredException instead of returning null.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet;
import com.android.tools.idea.gradle.project.model.AndroidModuleModel;
import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleCompat23c3 implements GradleCompat {

  private static final Logger log = LoggerFactory.getLogger(GradleCompat23c3.class);

  @Override
  public boolean hasGradleFacet(Module module) {
    return GradleFacet.getInstance(module) != null;
  }

  @Override
  public String getGradlePath(Module module) throws SyncRequiredException {
    GradleFacet facet = GradleFacet.getInstance(module);
    // A module without a GradleFacet has no Gradle project path to read, so the lookup is treated
    // as needing a sync.
    if (facet == null) {
      throw new SyncRequiredException();
    }

    return facet.getConfiguration().GRADLE_PROJECT_PATH;
  }

  @Override
  public String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException {
    AndroidModuleModel model = AndroidModuleModel.get(facet);
    // The name is taken from the model's currently selected variant; a facet with no model means a
    // sync is required.
    if (model != null) {
      return model.getSelectedVariant().getName();
    }
    throw new SyncRequiredException();
  }
}
