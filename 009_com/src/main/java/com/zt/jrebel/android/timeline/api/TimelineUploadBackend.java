/*
 * Stores a text file under a key with string metadata.
 */
package com.zt.jrebel.android.timeline.api;

import java.io.IOException;
import java.util.Map;

public interface TimelineUploadBackend {

  void putFile(String key, String content, Map<String, String> userMetadata) throws IOException;
}
