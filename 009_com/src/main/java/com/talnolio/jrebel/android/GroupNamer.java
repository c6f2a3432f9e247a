/*
 * Strategy for naming the group a resource belongs to; implementations key it by archive or by
 * package.
 */
package com.talnolio.jrebel.android;

public interface GroupNamer {

  String getGroupName(Resource r);

}
