package com.talnolio.jrebel.android.runtime.reload.runtime.stacktrace;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.IntegrationHook;

/**
 * Thread hooks (listed in IntegrationTargets): a thread's stack trace shows the app's own classes.
 */
public class StackTraceForThread {

  @IntegrationHook
  public static StackTraceElement[] getStackTrace(Thread thread) {
    return StackTraceUtil.filter(thread.getStackTrace());
  }
}
