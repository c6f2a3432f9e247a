/*
 * An immutable snapshot of an agent's process id, port and version string, set once in the
 * constructor.
 */
package com.talnolio.jrebel.android.runtime.json;

public class AgentStatusInfo {
   public final int pid;
   public final int port;
   public final String version;

   public AgentStatusInfo(int pid, int port, String version) {
      this.pid = pid;
      this.port = port;
      this.version = version;
   }
}
