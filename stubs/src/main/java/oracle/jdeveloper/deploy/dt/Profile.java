package oracle.jdeveloper.deploy.dt;

import oracle.javatools.data.HashStructure;

/** Stand-in for JDeveloper's deployment Profile: its settings (jarURL: the archive it writes). */
public class Profile {
  private final HashStructure hashStructure = new HashStructure();

  public HashStructure getHashStructure() {
    return hashStructure;
  }
}
