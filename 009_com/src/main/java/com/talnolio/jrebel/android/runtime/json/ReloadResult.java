/*
 * A mutable reload outcome: a message, the count of reloaded classes, the duration and a timeline.
 */
package com.talnolio.jrebel.android.runtime.json;

import com.talnolio.jrebel.android.runtime.json.timeline.RemoteTimeline;

public class ReloadResult {
   public String message;
   public ReloadSubResult classes;
   public long duration;
   public RemoteTimeline timeline;

   public String getMessage() {
      return message;
   }
}
