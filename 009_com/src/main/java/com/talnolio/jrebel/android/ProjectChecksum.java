/*
 * Computes an Adler-32 checksum of a project layout. Each visited key, and the string form of its
 * value, is fed in as UTF-8 bytes in visit order.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectChecksum {

  private static final Logger log = LoggerFactory.getLogger(ProjectChecksum.class);

  public static long checksum(ProjectLayout layout) {
    final Checksum checksum = new Adler32();
    ClassNameMapper.visitLayout(layout, new LayoutEventListener() {
      @Override
      public final void accept(String key, Object value) {
        // The Build artifact entry is left out, so it never changes the checksum. A null value
        // adds nothing, but its key is still hashed.
        if (!key.equals("Build artifact")) {
          update(key);
          update(value);
        }
      }

      private void update(Object value) {
        if (value != null) {
          byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
          checksum.update(bytes, 0, bytes.length);
        }
      }
    });
    long result = checksum.getValue();
    log.debug("Checksum: {}", result);
    return result;
  }

}
