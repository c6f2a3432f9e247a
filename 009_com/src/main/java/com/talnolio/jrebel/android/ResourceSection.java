package com.talnolio.jrebel.android;

/**
 * Resource section holds the merged bundle of all resources and the latest reload bundle.
 */
public final class ResourceSection {

  /**
   * all is the accumulated archive after commits; latest is the uncommitted reload bundle. Either
   * may be null.
   */
  public final ResourceBundle all;
  public final ResourceBundle latest;

  public ResourceSection(ResourceBundle all, ResourceBundle latest) {
    this.all = all;
    this.latest = latest;
  }

  /**
   * Handles a null bundle, but not a bundle whose info is null.
   */
  public static String getVersionId(ResourceBundle bundle) {
    return (bundle == null) ? null : bundle.info.versionId;
  }

  @Override
  public final String toString() {
    return "ResourceSection{all=" + all + ", latest=" + latest + '}';
  }
}
