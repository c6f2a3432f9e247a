/*
 * Describes resources by version id, creation time and two flags. It is read as JSON from an APK's
 * "ResourceInfo" entry and encoded back to bytes by JsonCodec. findInfo returns null if the entry
 * is absent, while getInfo throws IllegalArgumentException.
 */
package com.talnolio.jrebel.android.runtime.json.bundle;

import com.talnolio.jrebel.android.JsonCodec;

import java.io.File;
import java.io.IOException;

public class ResourceInfo {
   public String versionId;
   public long creationTime;
   public boolean allResources;
   public boolean android;

   public String getFilename() {
      return "ResourceInfo";
   }

   public byte[] getBytes() {
      return JsonCodec.toBytes(this);
   }

   public static ResourceInfo getInfo(File apk) throws IOException {
      return InfoUtil.getInfo(apk, "ResourceInfo", ResourceInfo.class);
   }

   public static ResourceInfo findInfo(File apk) throws IOException {
      return InfoUtil.findInfo(apk, "ResourceInfo", ResourceInfo.class);
   }

   @Override
   public String toString() {
      // Lists all four fields, putting quotes only around versionId.
      return "ResourceInfo{" +
            "versionId='" + versionId + '\'' +
            ", creationTime=" + creationTime +
            ", allResources=" + allResources +
            ", android=" + android +
            '}';
   }
}
