/*
 * A mutable result holder for initialization: product and agent names, application id and version,
 * process id, error report path and a timeline.
 */
package com.talnolio.jrebel.android.runtime.json;

import com.talnolio.jrebel.android.runtime.json.timeline.RemoteTimeline;

public class InitResult {
   public String productName;
   public String agentVersion;
   public String applicationId;
   public String applicationVersion;
   public int pid;
   public String errorReportPath;
   public RemoteTimeline timeline;
}
