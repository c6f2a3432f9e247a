/*
 * Reports the version of the AspectJ library that provides a given class, for version statistics.
 */
package com.talnolio.javarebel.aspectj;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class VersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;

  public VersionDetector(Class<?> target) {
    this.target=target;
  }

  public String detectVersion() {
    try {
      String version= null;
      // The package's implementation version is preferred, and a class without a package goes
      // straight to the manifest.
      if (target.getPackage() != null)
        version= target.getPackage().getImplementationVersion();
      if (version == null) {
        Manifest man= FrameworkVersionDetectors.manifest(target);
        // Falls back to Bundle-Version from the weaver section of the class's manifest, then from
        // the lang section.
        Attributes attrs= man.getAttributes("org/aspectj/weaver/");
        if (attrs == null)
          attrs= man.getAttributes("org/aspectj/lang/");
        version= attrs.getValue("Bundle-Version");
      }
      return version;
    }
    catch (Throwable t) {
      return null;
    }
  }

}
