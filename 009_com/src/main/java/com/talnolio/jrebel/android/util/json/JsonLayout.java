/*
 * Holds the project description as public fields filled from JSON, and exposes it through
 * ProjectLayout getters. Path-valued strings pass through stringToPath. A null or the literal
 * "null" becomes a null Path. If a root was set, the path is resolved against it. Otherwise it
 * must already be absolute, or InvalidLayoutException is thrown. List getters build a fresh
 * List<Path> on each call, skip null entries, and return an empty list when the field is null.
 * Split artifact lists are returned as stored and may be null. refresh hands back whatever the
 * injected LayoutSupplier produces, not an updated copy of this object.
 */
package com.talnolio.jrebel.android.util.json;

import com.talnolio.jrebel.android.ApkEntry;
import com.talnolio.jrebel.android.util.layout.InvalidLayoutException;
import com.talnolio.jrebel.android.util.layout.LayoutSupplier;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class JsonLayout implements ProjectLayout {

  /**
   * The public fields have no defaults, so any key missing from the input stays null; the getters
   * and callers must allow for that.
   */
  public Integer layoutVersion;
  public String type;
  public String moduleRoot;
  public String projectRoot;
  public String gradleJavaHome;
  public String rebelDataDir;
  public String sdkDir;
  public String buildToolsDir;
  public String gradleLock;
  public String timingsFile;

  public String applicationId;
  public String originalApplicationId;
  public String applicationVariant;
  public List<String> androidManifest;
  public String apk;
  public List<JsonSplitArtifact> apks;

  public String compileSdkVersion;
  public List<String> bootClassPath;
  public List<String> generatedJavaSourcePath;
  public List<String> sourcePath;
  public List<String> classPath;
  public List<String> assetPath;
  public List<String> resourcePath;
  public String resourcePackagePath;
  public List<JsonSplitArtifact> resourcePackages;
  public List<String> explodedLibsResources;

  public String mergedResources;
  public Boolean multiDexEnabled;

  public String storeFile;
  public String storeType;
  public String storePassword;
  public String keyAlias;
  public String keyPassword;
  public String buildSystemVersion;
  public String androidPluginVersion;
  public String rebelPluginVersion;

  public Integer minSdkVersion;
  public Integer targetSdkVersion;

  /**
   * Marked transient so serialization skips these fields; they are set after loading through
   * setRefresher and setRoot.
   */
  private transient LayoutSupplier refresher;
  private transient Path root;


  public void setRefresher(LayoutSupplier refresher) {
    this.refresher = refresher;
  }

  @Override
  public ProjectLayout refresh() {
    if (refresher == null) {
      // no supplier to reload the layout from
      return null;
    }

    // The result is a separate layout; this instance is not changed.
    return refresher.getProjectLayout();
  }

  public Integer getLayoutVersion() {
    return layoutVersion;
  }

  @Override
  public String getType() {
    return type;
  }

  public Path getModuleRoot() {
    // Example: with root "/proj", "app" resolves to "/proj/app". With no root, "app" throws and
    // "/proj/app" is returned unchanged.
    return stringToPath(root, moduleRoot);
  }

  @Override
  public Path getProjectRoot() {
    return stringToPath(root, projectRoot);
  }

  public Path getGradleJavaHome() {
    return stringToPath(root, gradleJavaHome);
  }

  @Override
  public Path getSdkDir() {
    return stringToPath(root, sdkDir);
  }

  @Override
  public Path getRebelDataDir() {
    return stringToPath(root, rebelDataDir);
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public String getOriginalApplicationId() {
    // An empty string is treated like null, so both fall back to applicationId.
    if (originalApplicationId != null && !originalApplicationId.isEmpty()) {
      return originalApplicationId;
    }
    return getApplicationId();
  }

  @Override
  public String getApplicationVariant() {
    return applicationVariant;
  }

  public Path getApk() {
    return stringToPath(root, apk);
  }

  @Override
  public List<? extends ApkEntry> getApks() {
    // Unlike the path lists, this is the live field and may be null. Its entries resolve their own
    // paths without this layout's root.
    return apks;
  }

  public List<Path> getGeneratedJavaSourcePath() {
    return stringsToPaths(generatedJavaSourcePath);
  }

  @Override
  public List<Path> getSourcePath() {
    return stringsToPaths(sourcePath);
  }

  @Override
  public List<Path> getClassPath() {
    return stringsToPaths(classPath);
  }

  @Override
  public List<Path> getBootClassPath() {
    return stringsToPaths(bootClassPath);
  }

  @Override
  public List<Path> getAssetPath() {
    return stringsToPaths(assetPath);
  }

  @Override
  public List<Path> getResourcePath() {
    return stringsToPaths(resourcePath);
  }

  public Path getResourcePackagePath() {
    return stringToPath(root, resourcePackagePath);
  }

  @Override
  public List<? extends ApkEntry> getResourcePackages() {
    return resourcePackages;
  }

  @Override
  public Path getBuildToolsDir() {
    return stringToPath(root, buildToolsDir);
  }

  public Path getGradleLock() {
    return stringToPath(root, gradleLock);
  }

  @Override
  public Path getTimingsFile() {
    return stringToPath(root, timingsFile);
  }

  @Override
  public String getCompileSdkVersion() {
    return compileSdkVersion;
  }

  @Override
  public List<Path> getAndroidManifest() {
    return stringsToPaths(androidManifest);
  }

  public List<Path> getExplodedLibsResources() {
    return stringsToPaths(explodedLibsResources);
  }

  public Path getMergedResources() {
    return stringToPath(root, mergedResources);
  }

  @Override
  public Boolean isMultiDexEnabled() {
    return multiDexEnabled;
  }

  @Override
  public Path getStoreFile() {
    return storeFile != null ? stringToPath(root, storeFile) : null;
  }

  @Override
  public String getStoreType() {
    return storeType;
  }

  @Override
  public String getStorePassword() {
    return storePassword;
  }

  @Override
  public String getKeyAlias() {
    return keyAlias;
  }

  @Override
  public String getKeyPassword() {
    return keyPassword;
  }

  @Override
  public String getBuildSystemVersion() {
    return buildSystemVersion;
  }

  @Override
  public String getAndroidPluginVersion() {
    return androidPluginVersion;
  }

  @Override
  public String getRebelPluginVersion() {
    return rebelPluginVersion;
  }

  @Override
  public Integer getMinSdkVersion() {
    return minSdkVersion;
  }

  @Override
  public Integer getTargetSdkVersion() {
    return targetSdkVersion;
  }

  /**
   * Override the relative path resolution root and set it to something else.
   */
  @Deprecated
  public void setRoot(Path root) {
    this.root = root;
  }

  /**
   * Because entries that map to null are dropped, the result can be shorter than the input list.
   * Any relative entry throws when no root is set.
   */
  private List<Path> stringsToPaths(List<String> paths) {
    List<Path> result = new ArrayList<Path>();
    if (paths != null) {
      for (String path : paths) {
        Path resolvedPath = stringToPath(root, path);
        if (resolvedPath != null) {
          result.add(stringToPath(root, path));
        }
      }
    }
    return result;
  }

  /**
   * Package-private and static so JsonSplitArtifact can reuse the same rules with a null root.
   */
  static Path stringToPath(Path root, String path) {

    if (path == null) {
      return null;
    }

    // The literal string "null" is treated as a missing path.
    if ("null".equals(path)) {
      return null;
    }

    // With no root there is nothing to resolve against, so only absolute paths are accepted.
    if (root == null) {
      Path p = Paths.get(path);
      if (!p.isAbsolute()) {
        throw new InvalidLayoutException("Absolute path expected instead of relative: " + p);
      }
      return p;
    } else {
      // By Path.resolve, an absolute path is returned as is and the root is ignored.
      return root.resolve(path);
    }
  }
}
