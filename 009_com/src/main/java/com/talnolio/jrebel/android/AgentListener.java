package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;

/**
 * Told when the agent in the app has started (its init result) and when it has gone.
 */
public interface AgentListener {
  void start(InitResult init);
  void stop();
}
