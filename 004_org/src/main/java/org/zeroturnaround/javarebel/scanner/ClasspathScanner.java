package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Class scanner for JavaRebel.
 * <p />
 * Collects the fully qualified names of class files found in scanned directories.
 */
public class ClasspathScanner {

  protected Logger log;

  /**
   * LinkedHashSet keeps classes in discovery order and silently drops a name seen again from
   * another root.
   */
  private LinkedHashSet<String> classNames = new LinkedHashSet<String>();

  public ClasspathScanner(Logger log) {
    this.log = log;
  }

  /**
   * Returns scanned class names.
   * 
   * @return scanned class names
   */
  public Set<String> getClassNames() {
    // Read-only view that reflects classes added by later scans.
    return Collections.unmodifiableSet(classNames);
  }

  /**
   * Scans the directory of the given RebelSource.
   */
  public void scan(RebelSource rebelSource) {
    scanRebelSource(rebelSource, rebelSource.getDir());
  }

  /**
   * Scans directory for source paths.
   */
  public void scan(File dir) {
    scanRebelSource(null, dir);
  }

  /**
   * Scans directories for source paths.
   */
  public void scan(Collection<File> dirs) {
    for(File dir: dirs) {
      scanRebelSource(null, dir);
    }
  }

  /**
   * Scans only source directory. So filtering won't be applied.
   */
  protected void scanRebelSource(File dir) {
    scanRebelSource(null, dir);
  }

  /**
   * Scans one directory.
   */
  protected void scanRebelSource(RebelSource rebelSource, File dir) {
    // Null, missing or non-directory roots are ignored without logging.
    if(dir == null || !dir.isDirectory()) {
      return;
    }

    String rootUrl = null;
    try {
      rootUrl = dir.toURI().toURL().toString();
    } catch (MalformedURLException e) {
      log.error(e);
    }
    // Add and scan the root directory
    scanDir(dir, "", rootUrl, rebelSource);
  }

  protected void scanDir(File dir, String prefix, String rootUrl, RebelSource rebelSource) {
    File[] files = dir.listFiles();
    // listFiles() returns null if the directory cannot be read
    if(files == null) {
      return;
    }
    for(int i = 0; i < files.length; i++) {
      File file = files[i];
      if(file.isDirectory()) {
        // The prefix accumulates the package name, e.g. directories "com" then "a" turn B.class
        // into "com.a.B".
        scanDir(file, prefix + file.getName() + ".", rootUrl, rebelSource);
      } else {
        scanFile(file, prefix, rootUrl, rebelSource);
      }
    }
  }

  protected void scanFile(File file, String prefix, String rootUrl, RebelSource rebelSource) {
    // accept() runs before any name is derived, so subclasses can exclude files from both
    // collection and logging.
    if(!file.getName().endsWith(".class") || !accept(file)) {
      return;
    }

    String className = file.getName().substring(0, file.getName().length() - ".class".length());
    boolean classAdded = false;

    String fullClassName = prefix + className;

    // Filter the scanned path
    if(rebelSource != null && rootUrl != null) {

      String fileUrl = null;
      String resourceName = null;
      try {
        fileUrl = file.toURI().toURL().toString();
        // Strips the root URL prefix, e.g. root "file:/app/classes/" and file
        // "file:/app/classes/com/a/B.class" give "com/a/B.class".
        resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
      } catch (MalformedURLException e) {
        log.error(e);
      }

      // Check for class
      if(!classNames.contains(fullClassName)) {
        if(log.isTraceEnabled()) {
          log.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
        }

        // If the file URL could not be built, resourceName is null and the class is accepted
        // without filtering.
        if(resourceName == null || rebelSource.acceptPath(resourceName)) {
          classAdded = classNames.add(fullClassName);
        } else {
          log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
        }

      }

    } else {
      classAdded = classNames.add(fullClassName);
    }

    if(classAdded && log.isTraceEnabled()) {
      log.trace("Found class: " + prefix + className + " from " + file.getAbsolutePath());
    }

  }

  /**
   * A file filter for the scanner. Accepts every file by default.
   */
  public boolean accept(File file) {
    return true;
  }

}
