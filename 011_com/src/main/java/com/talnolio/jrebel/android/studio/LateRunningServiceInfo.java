package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.service.api.ServiceEndPoint;

/**
 * Service info that becomes known only some time after the service is started.
 */
public class LateRunningServiceInfo {
  private final ServiceEndPoint endPoint;
  private final int pid;

  /**
   * Both values are set together and never change.
   */
  public LateRunningServiceInfo(ServiceEndPoint endPoint, int pid) {
    this.endPoint = endPoint;
    this.pid = pid;
  }

  public ServiceEndPoint getEndPoint() {
    return endPoint;
  }

  public int getPid() {
    return pid;
  }

  @Override
  public String toString() {
    // Only pid is printed; the endpoint is left out of the string.
    return "LateRunningServiceInfo{" +
      "pid=" + pid +
      '}';
  }
}
