package com.talnolio.jrebel.android.studio;

import com.android.tools.idea.gradle.project.model.AndroidModuleModel;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import org.jetbrains.android.facet.AndroidFacet;

/**
 * The application id of an Android module, from its synced Gradle model.
 */
public class AppIdResolver {

  public static String getApplicationId(AndroidFacet facet) throws SyncRequiredException {
    AndroidModuleModel model = AndroidModuleModel.get(facet);
    if (model == null || model.getApplicationId() == null) {
      throw new SyncRequiredException();
    }
    return model.getApplicationId();
  }
}
