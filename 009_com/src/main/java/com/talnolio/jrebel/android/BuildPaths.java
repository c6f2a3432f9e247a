package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * Inputs of a reload bundle: the classes to dex, a resource archive
 * and a prebuilt bundle. Each of them may be null.
 * 
 * 
 */
public final class BuildPaths {
  /**
   * buildBundle() only tests this for null to decide whether to run the dex step.
   */
  final Path dexInput;
  
  final Path resourceFile;
  
  final Path bundleFile;
  
  public BuildPaths(Path dexInput, Path resourceFile, Path bundleFile) {
    this.dexInput = dexInput;
    this.resourceFile = resourceFile;
    this.bundleFile = bundleFile;
  }
  
}
