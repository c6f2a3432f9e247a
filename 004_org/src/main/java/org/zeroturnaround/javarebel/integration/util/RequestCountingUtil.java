package org.zeroturnaround.javarebel.integration.util;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * The servlet contexts whose requests the agent counts (a context is dropped with its application).
 */
public class RequestCountingUtil {

  private static final Map<RebelServletContext, Boolean> contexts =
      Collections.synchronizedMap(new WeakIdentityHashMap<RebelServletContext, Boolean>(4));

  public static void register(RebelServletContext context) {
    contexts.put(context, Boolean.TRUE);
  }
}
