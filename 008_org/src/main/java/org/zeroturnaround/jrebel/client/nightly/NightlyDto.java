package org.zeroturnaround.jrebel.client.nightly;

import org.zeroturnaround.common.Version;

/**
 * The newest nightly build, as the nightly version service tells it.
 */
public final class NightlyDto {

  public final Version nightlyVersion;
  /** the build's time stamp, also the name of its folder in the nightly cache */
  public final String nightlyTimestamp;

  public NightlyDto(Version nightlyVersion, String nightlyTimestamp) {
    this.nightlyVersion = nightlyVersion;
    this.nightlyTimestamp = nightlyTimestamp;
  }

  @Override
  public String toString() {
    return "NightlyDto[" + nightlyVersion + ", " + nightlyTimestamp + "]";
  }
}
