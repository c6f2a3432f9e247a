/*
 * Decides once whether this IDE installation takes part in the setup-guide pilot, and writes that
 * decision to preferences. The nested holder computes every flag the first time isInPilot or
 * savePilotStatusToPrefs reads it, and logs the flags once at that point. After that the values
 * never change for the rest of the run. Both public methods read the same holder, so the logged
 * values and the stored values always agree.
 */
package com.talnolio.jrebel.ide.common.guide.pilot;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.common.util.ABTestUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class SetupGuidePilot {

  /**
   * The JVM initializes this nested class only when one of its fields is first accessed, and only
   * once even with concurrent callers. Licensing and client settings are therefore queried lazily.
   */
  private static class LazyHolder {
    private static final Log log = Log.getInstance(SetupGuidePilot.class);
    /**
     * Pilot membership comes from an A/B match on the licensing GUID, or else from a configuration
     * override that is false by default.
     */
    static final boolean inPilot = ABTestUtil.isMatch(50, JRebelLicensing.getInstance().getGuid(), "setup-guide") ||
        RebelConf.getBooleanOrDefault("rebel.ide.test.setup_guide.pilot", false);


    /**
     * IntelliJ gets the guide whether or not it is in the pilot group. For example, IntelliJ
     * outside the group gives true, Eclipse inside the group gives true, and Eclipse outside the
     * group gives false.
     */
    static final boolean inSetupGuidePilot = isIntelliJ() || inPilot;
    /**
     * Unlike the guide flag, this one requires pilot membership as well as IntelliJ or Eclipse.
     */
    static final boolean inNoBrowserPilot = (isIntelliJ() ||
        isEclipse()) && inPilot;

    static {
      log.info("In pilot group: {}", inPilot);
      log.info("In setup guide pilot: {}", inSetupGuidePilot);
      log.info("In setup guide no browser on activation pilot: {}", inNoBrowserPilot);
    }

    private static boolean isIntelliJ() {
      return Product.INTELLIJ.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
    }

    private static boolean isEclipse() {
      return Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
    }
  }

  public static boolean isInPilot() {
    return LazyHolder.inSetupGuidePilot;
  }

  public static void savePilotStatusToPrefs() {
    PreferencesWrapper.getInstance().getPrefs().putBoolean("ide.setup-guide.pilot", LazyHolder.inSetupGuidePilot);
    PreferencesWrapper.getInstance().getPrefs().putBoolean(" ide.setup-guide.pilot-no-browser", LazyHolder.inNoBrowserPilot);
  }
}
