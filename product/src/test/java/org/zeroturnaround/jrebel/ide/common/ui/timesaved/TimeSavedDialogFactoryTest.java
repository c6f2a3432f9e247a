package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import static org.junit.jupiter.api.Assertions.*;
import static org.zeroturnaround.jrebel.ide.common.Screens.*;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/** The time-saved question as the IDE's dialog builds it: the stored redeploy time is shown, the chosen one is stored. */
class TimeSavedDialogFactoryTest {

  @Test
  void storedRedeployTimeIsShownAndTheChosenOneStored() throws Exception {
    JRebelConfiguration.getDefault().avgRedeployTime().setValue(120);
    TimeSavedDialogFactory factory = new TimeSavedDialogFactory() {
      @Override
      public Insets createInsets(int top, int left, int bottom, int right) {
        return new Insets(top, left, bottom, right);
      }

      @Override
      public Dimension createDimension(int width, int height) {
        return new Dimension(width, height);
      }
    };
    JComponent[] panel = new JComponent[1];
    onEdt(() -> panel[0] = factory.createCenterPanel());
    TimeSavedSlider slider = find(panel[0], TimeSavedSlider.class).get(0);
    assertEquals(120, slider.getSeconds());
    assertTrue(find(panel[0], JLabel.class).stream().anyMatch(l -> l.getText().contains("2 min</span>")));

    onEdt(() -> slider.setSeconds(300));
    assertTrue(find(panel[0], JLabel.class).stream().anyMatch(l -> l.getText().contains("5 min</span>")));
    factory.okAction().run();
    assertEquals(300, JRebelConfiguration.getDefault().avgRedeployTime().getValue());
    JRebelConfiguration.getDefault().avgRedeployTime().setValue(null);
  }
}
