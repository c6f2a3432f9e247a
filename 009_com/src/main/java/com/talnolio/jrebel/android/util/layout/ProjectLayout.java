/*
 * Read-only view of an Android project's build layout. It covers directories, application ids, APK
 * and resource entries, and source and class paths. It also gives SDK and build-tool locations,
 * signing store settings and version values.
 */
package com.talnolio.jrebel.android.util.layout;

import com.talnolio.jrebel.android.ApkEntry;

import java.nio.file.Path;
import java.util.List;

public interface ProjectLayout {
    ProjectLayout refresh();

    String getType();

    Path getProjectRoot();

    Path getRebelDataDir();

    Path getSdkDir();

    String getApplicationId();

    String getOriginalApplicationId();

    String getApplicationVariant();

    List<? extends ApkEntry> getApks();

    List<Path> getSourcePath();

    List<Path> getClassPath();

    List<Path> getBootClassPath();

    @Deprecated
    List<Path> getAssetPath();

    @Deprecated
    List<Path> getResourcePath();

    List<? extends ApkEntry> getResourcePackages();

    Path getBuildToolsDir();

    Path getTimingsFile();

    String getCompileSdkVersion();

    List<Path> getAndroidManifest();

    /**
     * The return type is boxed, so null is a possible value, and unboxing it directly can throw a
     * NullPointerException.
     */
    Boolean isMultiDexEnabled();

    Path getStoreFile();

    String getStoreType();

    String getStorePassword();

    String getKeyAlias();

    String getKeyPassword();

    String getBuildSystemVersion();

    String getAndroidPluginVersion();

    String getRebelPluginVersion();

    Integer getMinSdkVersion();

    Integer getTargetSdkVersion();
}
