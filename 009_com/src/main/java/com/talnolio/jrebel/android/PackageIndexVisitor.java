/*
 * Groups class resources by package while a class stream is processed. Package keys stay in sorted
 * order, and each package's classes stay in arrival order. packageOf is shared with the group
 * namers, so every namer uses the same package key.
 */
package com.talnolio.jrebel.android;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageIndexVisitor extends ClassEntryProcessor {

  public static final Logger log = LoggerFactory.getLogger(PackageIndexVisitor.class);

  public final Multimap<String, Resource> classesByPackage = MultimapBuilder.treeKeys().arrayListValues().build();

  public PackageIndexVisitor(ReloadContext3 rc) {
    super(rc);
  }

  @Override
  public final void processClass(Resource resource) {
    String packageName = packageOf(resource);
    classesByPackage.put(packageName, resource);
  }

  /**
   * The package is everything before the last slash, so com/x/A.class gives com/x; a name without
   * a slash comes back whole, as in A.class.
   */
  static String packageOf(Resource r) {
    String path = r.getName();
    return StringUtils.substringBeforeLast(path, "/");
  }

}
