/*
 * Adds start-activity, debugger and test-mode flags to the diff fields and reads them from the
 * "InitClassInfo" entry of an APK. Its static findInfo and getInfo hide DiffClassInfo's, but
 * hasInfo is inherited and still checks "diff.info".
 */
package com.talnolio.jrebel.android.runtime.json.bundle;

import java.io.File;
import java.io.IOException;

public class InitClassInfo extends DiffClassInfo {
   public boolean startActivity;
   public boolean enableDebuggerIntegration;
   public boolean enableTestMode;

   @Override
   public String getFilename() {
      return "InitClassInfo";
   }

   public static InitClassInfo findInfo(File apk) throws IOException {
      return InfoUtil.findInfo(apk, "InitClassInfo", InitClassInfo.class);
   }
   public static InitClassInfo getInfo(File apk) throws IOException {
      return InfoUtil.getInfo(apk, "InitClassInfo", InitClassInfo.class);
   }
}
