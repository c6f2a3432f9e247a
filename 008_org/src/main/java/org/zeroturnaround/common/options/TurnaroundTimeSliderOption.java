package org.zeroturnaround.common.options;

/**
 * The scale of the slider on which the user picks an average build and redeploy time: a step a second up to a minute,
 * a step for 4 seconds up to 5 minutes, then a step for 15 seconds.
 */
public class TurnaroundTimeSliderOption {

  public static int secondsToScale(int seconds) {
    if (seconds <= 60) {
      return seconds;
    }
    if (seconds <= 300) {
      return 60 + (seconds - 60) / 4;
    }
    return 120 + (seconds - 300) / 15;
  }

  public static int scaleToSeconds(int scale) {
    if (scale <= 60) {
      return scale;
    }
    if (scale <= 120) {
      return 60 + (scale - 60) * 4;
    }
    return 300 + (scale - 120) * 15;
  }

  /** "45 sec", "2 min", "2 min 30 sec". */
  public static String asText(int seconds) {
    if (seconds < 60) {
      return seconds + " sec";
    }
    int rest = seconds % 60;
    return seconds / 60 + " min" + (rest == 0 ? "" : " " + rest + " sec");
  }
}
