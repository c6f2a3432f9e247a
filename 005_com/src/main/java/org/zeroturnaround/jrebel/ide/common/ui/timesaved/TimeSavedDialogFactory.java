/*
 * Builds a Swing panel that asks for the build plus redeploy time, with a question label, a slider
 * and a label showing the chosen time. Slider changes call updateSavedTimeLabel, which rewrites
 * that label. The stored average redeploy time seeds the slider, and okAction writes the slider's
 * seconds back to the same setting. createCenterPanel must run before the label update or the OK
 * runnable, because both use fields it assigns. Subclasses supply Insets and Dimension objects.
 */
package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import static org.zeroturnaround.common.options.TurnaroundTimeSliderOption.asText;
import static org.zeroturnaround.common.util.HtmlUtils.fat;
import static org.zeroturnaround.common.util.HtmlUtils.html;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/** Builds dialog content that asks user to estimate average build and redeploy time. */
public abstract class TimeSavedDialogFactory {

  private JLabel savedTimeLabel;
  private TimeSavedSlider timeSavedSlider;

  /** Creates JComponent that contains slider and labels. */
  public JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10));
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.weightx = 0;

    String message = html("<b>How long does your build + redeploy take without JRebel?</b>");
    JLabel label = new JLabel(message);
    c.gridy = 0;
    c.insets = createInsets(10, 10, 0, 0);
    panel.add(label, c);

    timeSavedSlider = new TimeSavedSlider(this::updateSavedTimeLabel);
    Dimension preferredSize = timeSavedSlider.getPreferredSize();
    // The width is raised to at least 500 while the height is kept, so a preferred width of 320
    // becomes 500.
    Dimension updatedPreferredSize = createDimension(Math.max(500, preferredSize.width), preferredSize.height);
    timeSavedSlider.setPreferredSize(updatedPreferredSize);
    c.gridy = 1;
    c.weightx = 1000;
    c.insets = createInsets(30, 0, 0, 0);
    panel.add(timeSavedSlider, c);

    // The label must exist before setSeconds below, because a value change runs the listener,
    // which writes to this field.
    savedTimeLabel = new JLabel("");
    c.gridy = 2;
    c.weightx = 0;
    c.insets = createInsets(20, 10, 30, 0);
    panel.add(savedTimeLabel, c);

    // The Integer is unboxed when passed to setSeconds, so a null stored value would throw a
    // NullPointerException.
    Integer seconds = JRebelConfiguration.getDefault().avgRedeployTime().getValue();
    timeSavedSlider.setSeconds(seconds);

    return panel;
  }

  /**
   * This is the slider's change callback, and it receives the value already converted to seconds.
   */
  final void updateSavedTimeLabel(int seconds) {
    String message = String.format("Build and redeploy time %s.", fat(asText(seconds)));
    savedTimeLabel.setText(html(message));
  }

  /** Allows to create platform specific Insets. */
  public abstract Insets createInsets(int top, int left, int bottom, int right);

  /** Allows to create platform specific Dimension. */
  public abstract Dimension createDimension(int width, int height);

  /** Returns action that stores the selected time in the configuration. */
  public Runnable okAction() {
    // The slider is read when the runnable runs, not when okAction is called.
    return () -> JRebelConfiguration.getDefault().avgRedeployTime().setValue(timeSavedSlider.getSeconds());
  }

}
