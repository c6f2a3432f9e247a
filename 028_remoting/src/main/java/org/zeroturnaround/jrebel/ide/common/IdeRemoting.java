package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemotingContext;

/**
 * The remoting services of this IDE instance.
 */
public class IdeRemoting extends RemotingContext {

  private static final IdeRemoting instance = new IdeRemoting();

  public static IdeRemoting getInstance() {
    return instance;
  }
}
