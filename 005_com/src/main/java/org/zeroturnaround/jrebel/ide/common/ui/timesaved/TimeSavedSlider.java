/*
 * Wraps a JSlider whose positions are scale values, not seconds, and converts between the two with
 * secondsToScale and scaleToSeconds. The range runs from scale 1 to the scale value of 30 minutes.
 * Tick labels are placed at the scale positions of fixed times. Change events are passed to the
 * caller's listener as seconds.
 */
package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import static org.zeroturnaround.common.options.TurnaroundTimeSliderOption.asText;
import static org.zeroturnaround.common.options.TurnaroundTimeSliderOption.scaleToSeconds;
import static org.zeroturnaround.common.options.TurnaroundTimeSliderOption.secondsToScale;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.jetbrains.annotations.NotNull;

/** Slider UI component that allows user to select average rebuild and redeploy time. */
public final class TimeSavedSlider extends JSlider {

  private static final int SLIDER_MIN = 1;
  /**
   * This is 1800 seconds converted into scale units.
   */
  private static final int SLIDER_MAX = secondsToScale((int) TimeUnit.MINUTES.toSeconds(30));

  /** Constructor, initializes slider MIN, MAX, label table and listeners. */
  public TimeSavedSlider(@NotNull ChangeListener changeListener) {
    // The slider starts at the minimum until setSeconds is called.
    super(SLIDER_MIN, SLIDER_MAX, SLIDER_MIN);
    // setLabelTable takes a Dictionary, so the map is copied into a Hashtable.
    this.setLabelTable(new Hashtable<>(getSliderValuesMap()));
    this.setMajorTickSpacing(30);
    this.setMinorTickSpacing(2);
    this.setPaintTicks(true);
    this.setPaintLabels(true);
    // The scale value is converted to seconds first, so the listener never sees raw slider units.
    this.addChangeListener(event -> changeListener.onValueChanged(TimeSavedSlider.this.fromScaleValue(getValue())));
  }

  /** Sets time in seconds to user selection. */
  public void setSeconds(int seconds) {
    setValue(toScaleValue(seconds));
  }

  /** Returns user selected time in seconds. */
  public int getSeconds() {
    return fromScaleValue(getValue());
  }

  /** Creates map for movable slider labels. */
  private Map<Integer, JLabel> getSliderValuesMap() {
    // These are seconds: 1, 30, 60, 120, 180, 300, 900 and 1800. They are longs because TimeUnit
    // returns long.
    long[] times = { 1, 30, TimeUnit.MINUTES.toSeconds(1), TimeUnit.MINUTES.toSeconds(2), TimeUnit.MINUTES.toSeconds(3),
                     TimeUnit.MINUTES.toSeconds(5), TimeUnit.MINUTES.toSeconds(15), TimeUnit.MINUTES.toSeconds(30) };
    Map<Integer, JLabel> map = new HashMap<>();
    for (long longTime : times) {
      int time = (int) longTime;
      // Each label is keyed by its scale position, so for example the 1800 label lands at
      // SLIDER_MAX.
      map.put(toScaleValue(time), new JLabel(asText(time)));
    }
    return map;
  }

  private int toScaleValue(int seconds) {
    return secondsToScale(seconds);
  }

  private int fromScaleValue(int scaleValue) {
    return scaleToSeconds(scaleValue);
  }

  /**
   * This is a separate interface from Swing's ChangeListener, and it delivers the selected time in
   * seconds.
   */
  @FunctionalInterface
  public interface ChangeListener {
    void onValueChanged(int value);
  }

}
