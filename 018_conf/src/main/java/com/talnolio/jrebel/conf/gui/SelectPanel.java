/*
 * Preferences page that edits the wizard state. It shows a Maven checkbox and an average redeploy
 * time field. An IDE combo box and a container-start checkbox are kept in sync with the state but
 * never added to the layout. User edits go straight into the state, and a state listener pushes
 * state changes back into the components. The help action opens the manual's index page.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard preferences panel (Maven usage and average redeploy time).
 * 
 */
public class SelectPanel extends JPanel implements ActionListener, Helper {

  private static final long serialVersionUID = 1L;

  /** Logger instance. */
  private static final Log log = LogFactory.getLog(SelectPanel.class);

  /**
   * Read at start, written on user edits and observed through wizardStateListener.
   */
  private final WizardState wizardState;

  /** Panel components. */
  private JLabel title;
  private JCheckBox containerStartCheckbox;
  private JCheckBox mavenCheckbox;
  private JComboBox ideSelect;
  private JLabel ideLabel;
  private final boolean ideSelectEnabled;
  private JLabel redeployTimeLabel;
  private JTextField redeployTimeText;

  public SelectPanel(WizardState wizardState, boolean ideSelectEnabled) {
    this.wizardState = wizardState;
    this.ideSelectEnabled = ideSelectEnabled;
    initGUI();
  }

  private void initGUI() {
    // The fourteen rows alternate gaps and pref rows, and components occupy rows 2, 6, 10, 12 and
    // 14, so rows 4 and 8 hold nothing. Headings span columns 2 to 6. The redeploy label and field
    // sit in columns 2 and 4, and the field's column grows with the panel.
    FormLayout thisLayout = new FormLayout(
        "5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
        "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
    setLayout(thisLayout);

    title = new JLabel();
    title.setText("<html><h2>Please select your preferences:</h2></html>");
    add(title, new CellConstraints("2, 2, 5, 1, default, default"));

    // IDE selection components are created but not added to the panel.
    ideLabel = new JLabel();
    ideLabel.setText("<html>Integrated Development Environment (IDE):</html>");
    ideSelect = new JComboBox();

    mavenCheckbox = new JCheckBox();
    mavenCheckbox.setText("I use Maven to build my application");
    mavenCheckbox.addActionListener(this);
    add(mavenCheckbox, new CellConstraints("2, 6, 5, 1, default, default"));

    // Not added to the panel; only reflects the wizard state.
    containerStartCheckbox = new JCheckBox();

    JLabel title2 = new JLabel();
    title2.setText("<html><h2>And enter your average redeploy time:</h2></html>");
    add(title2, new CellConstraints("2, 10, 5, 1, default, default"));

    JLabel title3 = new JLabel();
    title3.setText("JRebel can track how much time you're saving by using it. Just insert below your estimated redeploy time");
    add(title3, new CellConstraints("2, 12, 5, 1, default, default"));

    redeployTimeLabel = new JLabel();
    redeployTimeLabel.setText("<html>Average Redeploy Time in seconds:</html>");
    add(redeployTimeLabel, new CellConstraints("2, 14, 1, 1, default, default"));

    redeployTimeText = new JTextField();
    add(redeployTimeText, new CellConstraints("4, 14, 1, 1, default, default"));

    // Insert and remove both delegate to changedUpdate, so every edit re-parses the whole text.
    redeployTimeText.getDocument().addDocumentListener(new DocumentListener() {
      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void changedUpdate(DocumentEvent e) {
        try {
          // Only whole numbers reach the state. For example, "30" sets 30. Input such as "",
          // "3.5", "abc" or a value beyond int range throws NumberFormatException and leaves the
          // previous value in place.
          wizardState.setRedeployTime(Integer.parseInt(redeployTimeText.getText()));
        } catch (Exception ex) {
          // ignore invalid input
        }

      }
    });

    // The field initializer runs before the constructor body, so the listener already exists here.
    // It is called once with the current values to fill the components, and is then registered to
    // receive later changes.
    wizardStateListener.ideChanged(wizardState.getIDE());
    wizardStateListener.mavenUsedChanged(wizardState.isMavenUsed());
    wizardStateListener.startServerFromIDEChanged(wizardState.isStartServerFromIDE());
    wizardStateListener.redeployTimeChanged(wizardState.getRedeployTime());
    wizardState.addListener(wizardStateListener);
  }

  // ACTIONS:

  @Override
  public void actionPerformed(ActionEvent e) {
    if (mavenCheckbox.equals(e.getSource())) {
      wizardState.setMavenUsed(mavenCheckbox.isSelected());
    }
  }

  // WIZARD STATE LISTENER:

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {

    @Override
    public void ideChanged(Item ide) {
      ideSelect.setSelectedItem(ide);
      // Enables the container-start checkbox according to whether the state reports that starting
      // the container from the chosen IDE is supported.
      containerStartCheckbox.setEnabled(wizardState.isStartContainerFromIDESupported());
    }

    @Override
    public void mavenUsedChanged(boolean mavenUsed) {
      mavenCheckbox.setSelected(mavenUsed);
    }

    @Override
    public void startServerFromIDEChanged(boolean startContainerFromIDE) {
      containerStartCheckbox.setSelected(startContainerFromIDE);
    }

    @Override
    public void redeployTimeChanged(int redeployTime) {
      // setText fires the field's document listener, which parses the text back into the state.
      redeployTimeText.setText(String.valueOf(redeployTime));
    }

  };

  @Override
  public void help() {
    try {
      // Any failure while opening the manual is passed to ErrorUtil.showError, with this panel as
      // the parent.
      DocUtil.openManual("index.html");
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
