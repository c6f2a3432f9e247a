/*
 * Abstracts how a Callable is run; the direct variant calls it on the caller's thread and returns
 * its result or lets its exception through.
 */
package com.talnolio.jrebel.android.studio;

import java.util.concurrent.Callable;

public interface CallableExecutor {
  Object execute(Callable<Object> task) throws Exception;

  class DirectCallableExecutor implements CallableExecutor {
    @Override
    public Object execute(Callable<Object> task) throws Exception {
      return task.call();
    }
  }
}
