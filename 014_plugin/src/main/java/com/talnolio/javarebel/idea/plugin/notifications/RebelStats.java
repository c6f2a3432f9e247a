/*
 * Turns the redeploy count into whole hours saved at Util's seconds per redeploy, truncated and
 * never negative.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.talnolio.javarebel.idea.plugin.Util;

public class RebelStats {
  long totalRedeployCount;
  long lastPopupAt;

  public int hoursSaved() {
    int secPerRedeploy = Util.getJRebelStatsTime();
    int saved = (int)(totalRedeployCount * secPerRedeploy / 3600L);
    return Math.max(saved, 0);
  }
}
