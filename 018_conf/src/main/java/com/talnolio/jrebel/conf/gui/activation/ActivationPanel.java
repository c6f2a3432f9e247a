/*
 * First wizard page, where the user picks how the product is licensed. Five radio buttons in one
 * ButtonGroup each map to an ActivationType. A click stores that type in the shared wizard state
 * and moves the navigation context on at once, so making a choice is also the way to leave the
 * page. Help opens the manual's index page.
 */
package com.talnolio.jrebel.conf.gui.activation;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.model.ActivationType;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The panel listens to all five buttons itself, so actionPerformed tells them apart by reference.
 */
public class ActivationPanel extends JPanel implements ActionListener, Helper {
  private static final long serialVersionUID = 1L;

  private final NavigationContext navigationContext;
  private final WizardState wizardState;

  private final WizardLaunchContext launch;

  private JRadioButton existingUser;
  private JRadioButton newUser;

  private JRadioButton socialUser;
  private JRadioButton myjrebelUser;
  private JRadioButton licenseServerUser;

  /**
   * Holds the last button acted on so that repeat clicks are ignored; it starts null, so the first
   * click always counts.
   */
  private JRadioButton activeSelection = null;

  public ActivationPanel(NavigationContext navigationContext, WizardState wizardState, WizardLaunchContext launch) {
    this.navigationContext = navigationContext;
    this.wizardState = wizardState;
    this.launch = launch;
    initGUI();
  }

  private void initGUI() {
    // Seven columns and fourteen rows: content sits in column 2, spans five columns, and uses the
    // even rows with 5dlu gaps between them.
    FormLayout thisLayout = new FormLayout(
        "5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
        "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, pref");

    setLayout(thisLayout);

    JLabel title = new JLabel();
    title.setText("<html><h2>Activate JRebel</h2></html>");
    add(title, new CellConstraints(
        "2, 2, 5, 1, default, default"));

    existingUser = new JRadioButton(
        "<html>I <b>already " + "have a jrebel.lic license file</b></html>");
    newUser = new JRadioButton(
        "<html>I'm a <b>new user</b> and need an <b>evaluation license</b></html>");

    socialUser = new JRadioButton(
        "<html>I want to use <b>JRebel Social</b> (FREE for non-commercial use)</html>");

    myjrebelUser = new JRadioButton(
        "<html>I want to use <b>MyJRebel</b></html>");

    licenseServerUser = new JRadioButton(
        "<html>Our team uses the <b>license server</b></html>");

    // Add all radio buttons into a group to make them mutually exclusive
    ButtonGroup radioGroup = new ButtonGroup();

    radioGroup.add(existingUser);
    radioGroup.add(newUser);
    radioGroup.add(socialUser);
    radioGroup.add(myjrebelUser);
    radioGroup.add(licenseServerUser);

    add(existingUser, new CellConstraints(
        "2, 4, 5, 1, default, default"));
    add(newUser, new CellConstraints(
        "2, 6, 5, 1, default, default"));
    add(socialUser, new CellConstraints(
        "2, 8, 5, 1, default, default"));
    add(myjrebelUser, new CellConstraints(
        "2, 10, 5, 1, default, default"));
    add(licenseServerUser, new CellConstraints(
        "2, 12, 5, 1, default, default"));

    // Add action listener to radio buttons
    existingUser.addActionListener(this);
    newUser.addActionListener(this);
    socialUser.addActionListener(this);
    myjrebelUser.addActionListener(this);
    licenseServerUser.addActionListener(this);
  }

  /**
   * Only radio button events are handled, and a source matching none of the five fields changes
   * nothing beyond activeSelection.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof JRadioButton) {
      JRadioButton button = (JRadioButton) e.getSource();

      // Because cards stay alive, returning to this page and clicking the choice made earlier does
      // not advance again; picking a different option does.
      if (activeSelection == button) {
        return;
      }

      activeSelection = button;

      if (existingUser == button) {
        // The type is stored before next(), so the wizard state already holds the choice when
        // navigation moves on.
        wizardState.setActivationType(ActivationType.SELECTION_LICENSE_FILE);
        navigationContext.next();

      } else if (newUser == button) {
        wizardState.setActivationType(ActivationType.SELECTION_EVALUATION);
        navigationContext.next();

      } else if (socialUser == button) {
        wizardState.setActivationType(ActivationType.SELECTION_SOCIAL);
        navigationContext.next();

      } else if (myjrebelUser == button) {
        wizardState.setActivationType(ActivationType.SELECTION_MYJREBEL);
        navigationContext.next();

      } else if (licenseServerUser == button) {
        wizardState.setActivationType(ActivationType.SELECTION_LICENSE_SERVER);
        navigationContext.next();
      }
    }
  }

  /**
   * A failure to open the manual is passed to ErrorUtil with this panel as parent instead of being
   * thrown.
   */
  public void help() {
    try {
      DocUtil.openManual("index.html");
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
