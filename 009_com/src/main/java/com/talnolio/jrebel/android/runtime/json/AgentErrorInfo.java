/*
 * An immutable record of one failure. It holds when the failure happened, the process id, the
 * failure category, and the captured stack trace and agent log text, all fixed by the constructor.
 */
package com.talnolio.jrebel.android.runtime.json;

public class AgentErrorInfo {
   public final long creationTime;
   public final int pid;
   public final AgentErrorType type;
   public final String stacktrace;
   public final String agentLog;

   public AgentErrorInfo(long creationTime, int pid, AgentErrorType type, String stacktrace, String agentLog) {
      this.creationTime = creationTime;
      this.pid = pid;
      this.type = type;
      this.stacktrace = stacktrace;
      this.agentLog = agentLog;
   }
}
