package com.talnolio.http.proxy;

/**
 * Saves the proxy that each destination is reached through to the preferences, where the agent reads it.
 */
public class ProxySaveToPreferencesRunnable implements Runnable {

  @Override
  public void run() {
    HttpProxyHolder.triggerAllSave();
  }
}
