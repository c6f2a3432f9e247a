package com.talnolio.jrebel.android.files;

import com.talnolio.jrebel.android.studio.Distribution;
import com.talnolio.jrebel.android.studio.DistributionFactory;
import com.talnolio.jrebel.android.studio.HomeLayout;
import com.talnolio.jrebel.android.studio.JarDistribution;
import com.talnolio.jrebel.android.studio.ManifestVersionReader;
import com.talnolio.jrebel.android.studio.TrialSettingsProvider;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files of JRebel for Android: the home directory (licence, logs, data, gradle) and the distribution that the
 * plug-in ships beside its own jar (the service's jr-android.jar).
 */
public class FilesComponent {

  private static final Logger logger = LoggerFactory.getLogger(FilesComponent.class);

  private final HomeLayout paths;
  private final Distribution distribution;
  private final boolean usingDistribution;
  private final JRebelVersion versionInfo;

  FilesComponent(HomeLayout paths, Distribution distribution, boolean usingDistribution, JRebelVersion versionInfo) {
    this.paths = paths;
    this.distribution = distribution;
    this.usingDistribution = usingDistribution;
    this.versionInfo = versionInfo;
  }

  /**
   * Finds the distribution in the directory of the plug-in's jar (its lib directory).
   */
  public static FilesComponent create() {
    HomeLayout paths = DistributionFactory.createLayout();
    File pluginDir = pluginLibDir();
    Distribution distribution;
    boolean usingDistribution;
    try {
      distribution = DistributionFactory.create(pluginDir);
      usingDistribution = true;
    } catch (IllegalStateException e) {
      logger.warn("No JRebel for Android distribution beside the plug-in: {}", e.getMessage());
      distribution = new JarDistribution(pluginDir, paths);
      usingDistribution = false;
    }
    JRebelVersion version = TrialSettingsProvider.currentVersion;
    if (distribution.getJarFile().isFile()) {
      try {
        version = ManifestVersionReader.readVersion(distribution.getJarFile());
      } catch (IOException e) {
        logger.warn("Could not read the version of {}", distribution.getJarFile(), e);
      }
    }
    return new FilesComponent(paths, distribution, usingDistribution, version);
  }

  private static File pluginLibDir() {
    try {
      return new File(FilesComponent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  public HomeLayout getPaths() {
    return paths;
  }

  public Distribution getDistribution() {
    return distribution;
  }

  public boolean isUsingDistribution() {
    return usingDistribution;
  }

  /**
   * Version of the distribution, or the plug-in's own when its jar is missing.
   */
  public JRebelVersion getVersionInfo() {
    return versionInfo;
  }
}
