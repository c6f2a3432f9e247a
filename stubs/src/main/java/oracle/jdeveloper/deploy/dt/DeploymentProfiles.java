package oracle.jdeveloper.deploy.dt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;

/** Stand-in for JDeveloper's DeploymentProfiles: the deployment profiles of a project. */
public class DeploymentProfiles {
  private static final Map<Project, DeploymentProfiles> all = new WeakHashMap<Project, DeploymentProfiles>();

  private final List<Profile> profiles = new ArrayList<Profile>();

  public static synchronized DeploymentProfiles getInstance(Project project) {
    DeploymentProfiles p = all.get(project);
    if (p == null) all.put(project, p = new DeploymentProfiles());
    return p;
  }

  public Profile[] getProfiles() {
    return profiles.toArray(new Profile[0]);
  }

  public void add(Profile profile) {
    profiles.add(profile);
  }
}
