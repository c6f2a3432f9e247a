/*
 * Supplies the values that VersionSupport asks for: a fixed home property name, a fixed jar path
 * under the extensions directory, and the jarURL settings read from a project's deployment
 * profiles.
 */
package com.talnolio.jrebel;

import com.talnolio.jrebel.ide.jdev.VersionSupport;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.model.Project;
import oracle.jdeveloper.deploy.dt.DeploymentProfiles;
import oracle.jdeveloper.deploy.dt.Profile;

public class VersionSupportImpl extends VersionSupport {
  @Override
  public String getOracleHomeProperty() {
    return "oracle.home";
  }

  @Override
  public String getGriffinJarPath() {
    return "/jdev/extensions/jr-ide-jdeveloper/jrebel/jrebel.jar";
  }

  @Override
  public List<String> getDeploymentProfilesJarUrls(Project project) {
    DeploymentProfiles prof = DeploymentProfiles.getInstance(project);

    Profile[] profiles = prof.getProfiles();
    // Returns null, not an empty list, when the project has no profiles. Profiles without a jarURL
    // are skipped, so the result can still be empty.
    if (profiles==null || profiles.length==0) return null;

    List<String> urls = new ArrayList<String>();
    for (Profile profile : profiles) {
      String jarUrl = profile.getHashStructure().getString("jarURL");
      if(jarUrl != null) urls.add(jarUrl);
    }

    return urls;
  }
}
