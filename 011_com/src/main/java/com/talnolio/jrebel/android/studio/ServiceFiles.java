package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.args.StudioArguments;

/**
 * The service's files of a local JRebel for Android directory (jrebelDir), which take precedence over the distribution.
 */
public class ServiceFiles {

  public static Distribution fromArguments(StudioArguments arguments) {
    return DistributionFactory.create(arguments.jrebelDir());
  }
}
