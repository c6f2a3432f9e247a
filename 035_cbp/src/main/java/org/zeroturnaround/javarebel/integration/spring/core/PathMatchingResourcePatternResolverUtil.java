package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.Collection;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Called from PathMatchingResourcePatternResolver.findPathMatchingResources as patched by
 * PathMatchingResourcePatternResolverCBP.
 */
public class PathMatchingResourcePatternResolverUtil {

  /** The root dir path of a location pattern's root, without its classpath: or classpath*: prefix. */
  public static String getRootDirPath(String location) {
    int colon = location.indexOf(':');
    return colon < 0 ? location : location.substring(colon + 1);
  }

  /** The resources found under a root, less those that a rebel.xml dir holds too (the rebel.xml dir is scanned as a root of its own). */
  public static Collection<Resource> filter(ScanHelper scanHelper, Resource rootResource, String rootDirPath, Collection<Resource> found) {
    return scanHelper == null ? found : scanHelper.filter(rootResource, rootDirPath, found);
  }
}
