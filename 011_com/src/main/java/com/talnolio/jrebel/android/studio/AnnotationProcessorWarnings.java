package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;

import java.util.concurrent.TimeUnit;

/**
 * When to warn that unknown annotation processors turned incremental javac off: a processor is warned about once a
 * week until the user sent the logs about it.
 */
public class AnnotationProcessorWarnings {
  private static final String KEY = "JRebelAndroidPlugin.UnknownAnnotationProcessor.";
  private static final String REPORTED = "reported";
  private static final long INTERVAL = TimeUnit.DAYS.toMillis(7);

  public static boolean shouldWarn(String[] processors, TimeProvider time, PropertiesComponent properties) {
    long now = time.currentTimeMillis();
    boolean warn = false;
    for (String processor : processors) {
      String value = properties.getValue(KEY + processor);
      if (value == null || !REPORTED.equals(value) && Long.parseLong(value) + INTERVAL < now) {
        warn = true;
      }
    }
    if (warn) {
      for (String processor : processors) {
        if (!REPORTED.equals(properties.getValue(KEY + processor))) {
          properties.setValue(KEY + processor, String.valueOf(now));
        }
      }
    }
    return warn;
  }

  public static void rememberReported(String[] processors, PropertiesComponent properties) {
    for (String processor : processors) {
      properties.setValue(KEY + processor, REPORTED);
    }
  }
}
