/*
 * Writes every key and value of a project layout to the debug log, one line per entry, using the
 * same traversal as the layout checksum.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.layout.ProjectLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectLayoutLogger {

  private static final Logger log = LoggerFactory.getLogger(ProjectLayoutLogger.class);

  public static void logLayout(ProjectLayout layout) {
    ClassNameMapper.visitLayout(layout, new LayoutEventListener() {
      @Override
      public final void accept(String key, Object value) {
        log.debug("{}: {}", key, value);
      }
    });
  }

}
