package com.talnolio.jrebel.ide.jdev.config.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.ide.boot.Launcher;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.Screens;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;

/** Preferences > JRebel, as JDeveloper's stand-in opens it from extension.xml: the licence data, the time saved and the version. */
class RebelIdePreferencesPanelTest {

  @Test
  void showsLicenceDataAndTimeSaved() throws Exception {
    Launcher.start();
    RebelIdePreferencesPanel panel = null;
    for (Object page : Launcher.getPages()) {
      if (page instanceof RebelIdePreferencesPanel) panel = (RebelIdePreferencesPanel) page;
    }
    List<String> sections = new ArrayList<>();
    String texts = "";
    for (Component c : Screens.find(panel, Component.class)) {
      if (c instanceof JPanel && ((JPanel) c).getBorder() instanceof TitledBorder) sections.add(((TitledBorder) ((JPanel) c).getBorder()).getTitle());
      if (c instanceof JLabel) texts += ((JLabel) c).getText();
    }
    assertEquals(List.of("JRebel License", "Time Saved Statistics", "About"), sections);
    assertTrue(Screens.find(panel, Component.class).stream().anyMatch(c -> c instanceof LicenseDataPanel));
    assertTrue(texts.contains("Last 30 days: ") && texts.contains("<br>Last 365 days: "), texts);
    assertTrue(texts.contains("JRebel for JDeveloper 1.0<br>"), texts); // the page is created after the add-in's initialize
  }
}
