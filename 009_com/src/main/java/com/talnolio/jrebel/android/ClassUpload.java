/*
 * An upload item for one class file that also carries the bundle it came from and an inline flag.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

final class ClassUpload extends UploadItem {
  final Bundle classInfo;
  final boolean inline;

  ClassUpload(String host, Path classFile, String relativeTarget, Bundle classInfo, boolean inline) {
    super(classFile, relativeTarget, host);
    this.classInfo = classInfo;
    this.inline = inline;
  }

  @Override
  public final String toString() {
    // Only the path's file name is printed, not its full location.
    return String.format("ClassUpload(%s,%s,%s)", classInfo, label, path.getFileName());
  }
}
