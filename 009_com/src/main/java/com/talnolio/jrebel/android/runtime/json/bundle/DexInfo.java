/*
 * A JSON descriptor stored in an APK zip entry named "dex.info". findInfo returns null when the
 * entry is absent, getInfo throws IllegalArgumentException instead, and hasInfo only checks
 * whether the entry exists.
 */
package com.talnolio.jrebel.android.runtime.json.bundle;

import java.io.File;
import java.io.IOException;

public class DexInfo {
   public boolean reloadable;

   public String getFilename() {
      return "dex.info";
   }

   public static DexInfo findInfo(File apk) throws IOException {
      return InfoUtil.findInfo(apk, "dex.info", DexInfo.class);
   }
   public static DexInfo getInfo(File apk) throws IOException {
      return InfoUtil.getInfo(apk, "dex.info", DexInfo.class);
   }
   public static boolean hasInfo(File apk) throws IOException {
      return InfoUtil.contains(apk, "dex.info");
   }
}
