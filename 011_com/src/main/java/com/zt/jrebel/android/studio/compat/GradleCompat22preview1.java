/*
 * Answers Gradle questions about a module or an Android facet: whether an Android Gradle facet is
 * present, the facet's Gradle project path, and the name of the selected build variant in the
 * Android Gradle model.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.AndroidGradleModel;
import com.android.tools.idea.gradle.facet.AndroidGradleFacet;
import com.android.tools.idea.gradle.facet.AndroidGradleFacetConfiguration;
import com.intellij.openapi.module.Module;

import org.jetbrains.android.facet.AndroidFacet;

public class GradleCompat22preview1 implements GradleCompat {
  @Override
  public boolean hasGradleFacet(Module module) {
    return AndroidGradleFacet.getInstance(module) != null;
  }

  @Override
  public String getGradlePath(Module module) {
    AndroidGradleFacet gradleFacet = AndroidGradleFacet.getInstance(module);
    // Callers can check hasGradleFacet first to avoid this exception for modules that have no such
    // facet.
    if (gradleFacet == null) {
      throw new IllegalStateException("Project does not have the Android Gradle Facet");
    }

    AndroidGradleFacetConfiguration configuration = gradleFacet.getConfiguration();
    return configuration.GRADLE_PROJECT_PATH;
  }

  @Override
  public String getBuildVariantName(AndroidFacet facet) throws SyncRequiredException {
    AndroidGradleModel androidModel = AndroidGradleModel.get(facet);
    // A missing model is reported as SyncRequiredException, declared on the method, rather than
    // causing a null dereference on the next line.
    if (androidModel == null) {
      throw new SyncRequiredException();
    }

    return androidModel.getSelectedVariant().getName();
  }

}
