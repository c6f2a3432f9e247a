/*
 * Opens an APK as a zip and either reads one named entry as JSON into the given class or checks
 * whether that entry exists. Each call opens and closes its own ZipFile.
 */
package com.talnolio.jrebel.android.runtime.json.bundle;

import com.talnolio.jrebel.android.JsonCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class InfoUtil {
   public static <T> T getInfo(File apk, String name, Class<T> clazz) throws IOException {
      T info = findInfo(apk, name, clazz);
      if (info != null) {
         return info;
      }
      // A null from findInfo, for example when the entry is missing, becomes an
      // IllegalArgumentException naming the entry and the file.
      throw new IllegalArgumentException("Missing " + name + " from " + apk);
   }

   public static <T> T findInfo(File apk, String name, Class<T> clazz) throws IOException {
      // An unopenable or unreadable APK fails here with an IOException before any entry lookup.
      ZipFile zipFile = new ZipFile(apk);

      try {
         ZipEntry zipEntry = zipFile.getEntry(name);
         if (zipEntry == null) {
            return null;
         }

         InputStream stream = zipFile.getInputStream(zipEntry);
         try {
            // Both the entry stream and the zip are closed in finally blocks, even when JSON
            // parsing throws.
            return JsonCodec.fromJson(stream, clazz);
         } finally {
            stream.close();
         }
      } finally {
         zipFile.close();
      }
   }

   public static boolean contains(File apk, String entryName) throws IOException {
      ZipFile zipFile = new ZipFile(apk);
      try {
         return zipFile.getEntry(entryName) != null;
      } finally {
         zipFile.close();
      }
   }
}
