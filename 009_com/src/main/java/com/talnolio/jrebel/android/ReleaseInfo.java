/*
 * Pairs a release time with its release channel, whose numeric levels order the channels.
 */
package com.talnolio.jrebel.android;

import org.joda.time.DateTime;

public final class ReleaseInfo {

  public enum ReleaseChannel {
    EARLY_ACCESS(1),
    ONE_OH_RELEASE(2);

    private final int level;

    private ReleaseChannel(int level) {
      this.level = level;
    }

    public boolean isEarlierThan(ReleaseChannel otherReleaseChannel) {
      // Compares levels: EARLY_ACCESS (1) is earlier than ONE_OH_RELEASE (2), and a channel is
      // never earlier than itself.
      return this.level < otherReleaseChannel.level;
    }
  }

  public final DateTime dateTime;
  public final ReleaseChannel channel;

  public ReleaseInfo(DateTime dateTime, ReleaseChannel channel) {
    this.dateTime = dateTime;
    this.channel = channel;
  }

}
