/*
 * Lets the user point the wizard at a license file, either by typing or browsing to a path, or by
 * copying the file into the default per-user directory and asking for a recheck. The path field is
 * bound to the wizard state's licenseFile option, and the browse dialog writes its choice into the
 * same option, so both routes share one value. Checks go through LicenseUtil, where a null result
 * means valid. Outcomes appear in a message label with an icon, and the wizard state is asked to
 * renew its license status after checks.
 */
package com.talnolio.jrebel.conf.gui.license.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.IconStore;
import com.talnolio.jrebel.conf.gui.util.SwingOptionUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.LicenseUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LicenseFileInputPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private LicensingMasterPanel licensePanel; // parent

  private JButton licenseFileBrowseButton;

  private WizardState wizardState;

  private JLabel licenseFileMessage;

  private JTextField licenseFileField;

  public LicenseFileInputPanel(LicensingMasterPanel parent, WizardState state) {
    super();
    licensePanel = parent;
    wizardState = state;
    // Columns are label, gap, a growing field column, gap, button; rows alternate 5dlu gaps with
    // the message line, the path row and the default-location row.
    FormLayout licenseComponentsPanelLayout = new FormLayout(
        "pref, 5dlu, fill:pref:grow, 5dlu, pref",
        "5dlu, pref, 5dlu, pref, 5dlu, pref");
    this.setLayout(licenseComponentsPanelLayout);

    licenseFileMessage = new JLabel();
    licenseFileMessage.setText("");
    // Spans all five columns so long verification messages are not clipped to the label column.
    add(licenseFileMessage, new CellConstraints(
        "1, 2, 5, 1, default, default"));

    JLabel licenseFileLabel = new JLabel();
    licenseFileLabel.setText("License file location:");
    add(licenseFileLabel, new CellConstraints(
        "1, 4, 1, 1, default, default"));

    licenseFileField = new JTextField();
    // A preferred width of 1 keeps a long path from widening the panel; the field's actual width
    // comes from the growing column.
    licenseFileField.setPreferredSize(new Dimension(1, licenseFileField
        .getPreferredSize().height));
    licenseFileField.addMouseListener(new PopupListener());
    SwingOptionUtil.bind(licenseFileField, wizardState.licenseFile());
    add(licenseFileField, new CellConstraints(
        "3, 4, 1, 1, default, default"));

    licenseFileBrowseButton = new JButton();
    licenseFileBrowseButton.setText("Browse...");
    licenseFileBrowseButton.addActionListener(this);
    add(licenseFileBrowseButton, new CellConstraints(
        "5, 4, 1, 1, default, default"));

    JLabel infoLabel3 = new JLabel();
    String userHomeJRebelPath = RebelUtil.getUserHomeJRebelPathDescription();
    infoLabel3
        .setText("<html>Alternatively, you may copy the license file into <b>"
            + userHomeJRebelPath + "</b></html>");
    add(infoLabel3, new CellConstraints(
        "1, 6, 3, 1, default, default"));

    JButton recheckLicenseButton = new JButton();
    recheckLicenseButton.setText("I've copied it there, please verify.");
    recheckLicenseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        recheckLicenseButtonPressed();
      }
    });
    add(recheckLicenseButton, new CellConstraints(
        "5, 6, 1, 1, default, default"));
  }

  /**
   * Filters on the source so that only the browse button opens the chooser.
   */
  public void actionPerformed(ActionEvent e) {
    if (licenseFileBrowseButton.equals(e.getSource())) {
      onBrowse();
    }
  }

  /**
   * First checks the default location through the no-argument checkLicense; if that fails,
   * validity falls back to the file held in the licenseFile option, and to false when none is set.
   */
  public void recheckLicenseButtonPressed() {
    String error = LicenseUtil.checkLicense();
    if (error == null) {
      wizardState.setHasValidLicense(true);
      licenseFileMessage.setIcon(IconStore.doneIcon);
      licenseFileMessage.setText("License file verified.");
    }
    else {
      licenseFileMessage.setIcon(IconStore.warnIcon);
      licenseFileMessage
          .setText("Could not verify default license file location. "
              + "Make sure the file is named jrebel.lic, client.lic or javarebel.lic");

      // check if specified license is valid
      File selectedLicenseFile = wizardState.licenseFile().get();
      if (selectedLicenseFile != null) {
        boolean licenseValid = LicenseUtil
            .checkLicense(selectedLicenseFile) == null;
        wizardState.setHasValidLicense(licenseValid);
      }
      else {
        wizardState.setHasValidLicense(false);
      }
    }

    // Runs on every path, so the status reflects whatever validity was just recorded.
    wizardState.renewLicenseStatus();
  }

  private void onBrowse() {
    // Starts in the per-user license directory with the default file name preselected, so
    // approving without navigating picks that file.
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Choose JRebel license file");
    File dir = RebelUtil.getUserHomeJRebelDir();
    fc.setCurrentDirectory(dir);
    File file = new File(dir, "jrebel.lic");
    fc.setSelectedFile(file);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Clears the previous outcome before the dialog opens, so a cancelled dialog leaves the
    // message empty.
    licenseFileMessage.setIcon(null);
    licenseFileMessage.setText("");

    // show file chooser
    int result = fc.showOpenDialog(SwingUtil.getWindowForComponent(this));
    if (JFileChooser.APPROVE_OPTION == result) {
      file = fc.getSelectedFile();
      if (file != null) {
        try {
          String error = LicenseUtil.checkLicense(file);
          if (error == null) {
            licenseFileMessage.setIcon(IconStore.doneIcon);
            licenseFileMessage.setText("License file verified.");
            wizardState.renewLicenseStatus();
          }
          else {
            licenseFileMessage.setIcon(IconStore.errorIcon);
            licenseFileMessage.setText("Invalid license file (" + error
                + ")");
          }
          // The choice is stored even when the check failed; only a valid file triggers
          // renewLicenseStatus here, and this method never sets hasValidLicense.
          wizardState.licenseFile().set(file);
        }
        catch (Exception e) {
          ErrorUtil.showError(getParent(), e);
        }
      }
    }
    else if (JFileChooser.ERROR_OPTION == result) {
      ErrorUtil.showError(getParent(), new Throwable("zzz"));
    }
  }

  public void requestFocusForFileField() {
    licenseFileField.requestFocusInWindow();
  }
}
