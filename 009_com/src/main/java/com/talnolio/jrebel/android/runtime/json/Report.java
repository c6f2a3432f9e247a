/*
 * A status report with the application's state and four version ids. It converts to and from a
 * JSON string through JsonCodec.
 */
package com.talnolio.jrebel.android.runtime.json;

import com.talnolio.jrebel.android.JsonCodec;

public class Report {
   public ApplicationStatus status;
   public String loadVersionId;
   public String reloadVersionId;
   public String classPathResourceVersionId;
   public String androidResourceVersionId;

   public static Report read(String json) {
      return JsonCodec.fromJson(json, Report.class);
   }

   public String toJsonString() {
      return JsonCodec.toJson(this);
   }
}
