/*
 * Class source for initial processing: a lookup that misses the registry is resolved by finding
 * the class resource and letting the matching filter process it before the registry is queried
 * again.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.operation.load.UnsubscribedException;

import rx.Subscriber;

final class InitialClassLoader extends RegistryClassLoader {

  private Subscriber subscriber;
  private UniqueClassFilter project;
  private ResourceContainer contents;
  private UniqueClassFilter libraries;
  private ResourceSet resources;
  private SystemLibraryScanner scanner;

  InitialClassLoader(
      ClassInfoRegistry registry,
      RenameRegistry names,
      Subscriber subscriber,
      UniqueClassFilter project,
      ResourceContainer contents,
      UniqueClassFilter libraries,
      ResourceSet resources,
      SystemLibraryScanner scanner) {
    super(registry, names);
    this.subscriber = subscriber;
    this.project = project;
    this.contents = contents;
    this.libraries = libraries;
    this.resources = resources;
    this.scanner = scanner;
  }

  @Override
  protected final boolean hasClass(String resourceName) {
    // Checked on every lookup, so a cancelled subscription stops the work with
    // UnsubscribedException instead of transforming more classes.
    if (subscriber.isUnsubscribed()) {
      throw new UnsubscribedException();
    }
    // Searched in the order project classes, libraries, boot classpath; the first container
    // holding the path has its visitor process it, and the later ones are not consulted.
    if (ReloadProcessor.access$4900(project, contents, resourceName)
        || ReloadProcessor.access$4900(libraries, resources.libraries, resourceName)
        || ReloadProcessor.access$4900(scanner, resources.bootClassPath, resourceName)) {
      return true;
    }
    return false;
  }
}
