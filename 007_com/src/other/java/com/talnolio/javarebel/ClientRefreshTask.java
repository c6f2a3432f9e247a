/*
 * A Runnable that LeaseManager.scheduleRefresh queues on the manager's executor. It loads one
 * client's features through the manager's access$3900 bridge.
 */
package com.talnolio.javarebel;

final class ClientRefreshTask implements Runnable
{
  private LicenseClient client;
  
  private LeaseManager manager;

  ClientRefreshTask(LeaseManager manager, LicenseClient client)
  {
    this.manager = manager;
    this.client = client;
  }

  @Override
  public final void run()
  {
    LeaseManager.access$3900(manager, client);
  }
}
