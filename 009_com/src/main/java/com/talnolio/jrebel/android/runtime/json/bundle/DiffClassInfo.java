/*
 * Version id, creation time and checksum, read as JSON from an APK's "diff.info" entry. findInfo
 * returns null when that entry is missing, getInfo throws IllegalArgumentException, and hasInfo
 * only tests presence.
 */
package com.talnolio.jrebel.android.runtime.json.bundle;

import java.io.File;
import java.io.IOException;

public class DiffClassInfo {
   public String versionId;
   public long creationTime;
   public long checksum;

   /**
    * InitClassInfo overrides this name, but the static readers below always use "diff.info".
    */
   public String getFilename() {
      return "diff.info";
   }

   public static DiffClassInfo findInfo(File apk) throws IOException {
      return InfoUtil.findInfo(apk, "diff.info", DiffClassInfo.class);
   }
   public static DiffClassInfo getInfo(File apk) throws IOException {
      return InfoUtil.getInfo(apk, "diff.info", DiffClassInfo.class);
   }
   public static boolean hasInfo(File apk) throws IOException {
      return InfoUtil.contains(apk, "diff.info");
   }
}
