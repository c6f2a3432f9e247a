/*
 * A ProjectLayout whose values are set directly through public fields rather than read from a
 * file. Getters return those fields as they stand, so unset ones give null. The signing,
 * build-version, variant and timings getters and refresh return null outright, and multidex is
 * reported as off. The five path lists are private, start empty and are handed out by their
 * getters as the same list objects, so callers fill them by adding to the returned lists.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AndroidProjectLayout implements ProjectLayout {

	@Override
	public ProjectLayout refresh() {
		return null;
	}

	public String type;

	@Override
	public String getType() {
		return type;
	}

	public Path projectRoot;

	@Override
	public Path getProjectRoot() {
		return projectRoot;
	}

	public Path rebelDataDir;

	@Override
	public Path getRebelDataDir() {
		return rebelDataDir;
	}

	public Path sdkDir;

	@Override
	public Path getSdkDir() {
		return sdkDir;
	}

	public String applicationId;

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * The original id is always the same as applicationId, since there is no separate field for
	 * it.
	 */
	@Override
	public String getOriginalApplicationId() {
		return getApplicationId();
	}

	@Override
	public String getApplicationVariant() {
		return null;
	}

	/**
	 * Builds a new one-element list on each call, wrapping apk with no filters; a null apk still
	 * yields one entry whose path is null.
	 */
	@Override
	public List<? extends ApkEntry> getApks() {
		return Collections.singletonList(new PathApkEntry(apk));
	}

	@Override
	public List<Path> getSourcePath() {
		return sourcePaths;
	}

	@Override
	public List<Path> getClassPath() {
		return classPaths;
	}

	@Override
	public List<Path> getBootClassPath() {
		return bootClassPaths;
	}

	@Override
	public List<Path> getAssetPath() {
		return assetPaths;
	}

	@Override
	public List<Path> getResourcePath() {
		return resourcePaths;
	}

	/**
	 * Same shape as getApks, wrapping resourcePackage instead.
	 */
	@Override
	public List<? extends ApkEntry> getResourcePackages() {
		return Collections.singletonList(new PathApkEntry(resourcePackage));
	}

	public Path buildToolsDir;

	@Override
	public Path getBuildToolsDir() {
		return buildToolsDir;
	}

	@Override
	public Path getTimingsFile() {
		return null;
	}

	public String compileSdkVersion;

	@Override
	public String getCompileSdkVersion() {
		return compileSdkVersion;
    }

	public List<Path> androidManifest;

	@Override
	public List<Path> getAndroidManifest() {
		return androidManifest;
	}

	@Override
	public Path getStoreFile() {
		return null;
	}

	@Override
	public String getStoreType() {
		return null;
	}

	@Override
	public String getStorePassword() {
		return null;
	}

	@Override
	public String getKeyAlias() {
		return null;
	}

	@Override
	public String getKeyPassword() {
		return null;
	}

	@Override
	public String getBuildSystemVersion() {
		return null;
	}

	@Override
	public String getAndroidPluginVersion() {
		return null;
	}

	@Override
	public String getRebelPluginVersion() {
		return null;
	}

	@Override
	public Integer getMinSdkVersion() {
		return minSdkVersion;
	}

	@Override
	public Integer getTargetSdkVersion() {
		return targetSdkVersion;
	}

	@Override
	public Boolean isMultiDexEnabled() {
		return false;
	}

	/**
	 * Read by getApks on each call, so changes made after construction are seen.
	 */
	public Path apk;
	public Integer minSdkVersion;
	public Integer targetSdkVersion;
    private List<Path> sourcePaths = new ArrayList<>();
    private List<Path> classPaths = new ArrayList<>();
    private List<Path> bootClassPaths = new ArrayList<>();
    private List<Path> assetPaths = new ArrayList<>();
    private List<Path> resourcePaths = new ArrayList<>();
    public Path resourcePackage;

}
