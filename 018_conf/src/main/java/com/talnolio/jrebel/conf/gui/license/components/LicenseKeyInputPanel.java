/*
 * Accepts a license as Base64 text, typed or pasted into an editor pane, and validates it on every
 * insertion or removal. The decoded bytes are first written to a temporary file and checked. On
 * success they are saved into the user's home license location and the wizard's license status is
 * renewed. A message label above the text shows the outcome with an icon and is cleared when the
 * text becomes empty or the panel is reset.
 */
package com.talnolio.jrebel.conf.gui.license.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.util.IconStore;
import com.talnolio.jrebel.conf.util.LicenseUtil;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.commons.codec.binary.Base64;

public class LicenseKeyInputPanel extends JPanel {

  private JEditorPane licenseCodeTextarea;
  private JLabel licenseCodeMessage;
  private WizardState wizardState;

  public LicenseKeyInputPanel(WizardState state) {
    super();
    this.wizardState = state;
    initGUI();
  }

  private void initGUI() {
    // One growing column plus a 5dlu right gap; the text area spans a pref row and a fixed 130dlu
    // row, which gives it a stable height, and the paste button sits below.
    FormLayout thisLayout = new FormLayout(
        "fill:pref:grow, 5dlu",
        "pref, 5dlu, pref, 130dlu, 5dlu, pref, 5dlu");
    this.setLayout(thisLayout);

    licenseCodeMessage = new JLabel();
    licenseCodeMessage.setText("");
    add(licenseCodeMessage, new CellConstraints(
        "1, 1, 2, 1, default, default"));

    licenseCodeTextarea = getLicenseCodeTextarea();
    JScrollPane scrollPane = new JScrollPane(licenseCodeTextarea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    add(scrollPane, new CellConstraints(
        "1, 3, 2, 2, default, default"));

    JButton pasteCodeButton = getPasteButton();
    add(pasteCodeButton, new CellConstraints(
        "1, 6, 2, 1, c, c"));
  }

  private JButton getPasteButton() {
    JButton pasteCodeButton = new JButton(IconStore.pasteIcon);
    pasteCodeButton.setText("Paste from Clipboard");
    pasteCodeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Reads the system clipboard only when it offers plain text; setText replaces the pane's
        // content, which fires the document listener and so validates the pasted code. If reading
        // fails the text is left as it was.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transf = clipboard.getContents(null);
        if (transf != null) {
          if (transf.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
              String data = (String) transf.getTransferData(DataFlavor.stringFlavor);
              licenseCodeTextarea.setText(data);
            }
            catch (Exception e2) {
            }
          }
        }
      }
    });
    return pasteCodeButton;
  }

  private JEditorPane getLicenseCodeTextarea() {
    JEditorPane licenseCode = new JEditorPane();
    licenseCode.setContentType("text/plain; charset=UTF-8");
    licenseCode.setEditable(true);
    licenseCode.setFont(new Font("Monospaced", Font.PLAIN, 11));
    licenseCode.getDocument().addDocumentListener(new DocumentListener() {
      // Attribute changes do not alter plain text, so only insertions and removals trigger
      // validation.
      public void changedUpdate(DocumentEvent e) {
      }

      public void removeUpdate(DocumentEvent e) {
        contentChanged(e);
      }

      public void insertUpdate(DocumentEvent e) {
        contentChanged(e);
      }

      private void contentChanged(DocumentEvent e) {
        Document doc = e.getDocument();
        int length = doc.getLength();
        // Emptying the field clears any earlier verdict instead of reporting an invalid code.
        if (length == 0) {
          resetFeedbackMessages();
          return;
        }

        try {
          // The whole text is decoded on each change, so every keystroke re-runs decoding, the
          // temp-file check and possibly the save; a decode yielding zero bytes is reported as
          // invalid.
          byte[] bytes = Base64.decodeBase64(doc.getText(0, length).getBytes());
          if (bytes.length > 0) {
            File tempFile = LicenseUtil.saveLicenseToTempFile(bytes);
            String error = LicenseUtil.checkLicense(tempFile);
            // The temporary copy exists only for this check and is deleted before the outcome is
            // handled.
            tempFile.delete();

            if (error != null) {
              showWarningFeedback("Invalid license code.");
            }
            else {
              // Passes false and the wizard state; a null result means the verified license could
              // not be saved.
              File savedFile = LicenseUtil.saveLicenseToUserHome(bytes, false, wizardState);
              if (savedFile != null) {
                // directory the license was saved in
                String path = savedFile.getParentFile().getAbsolutePath();
                showPositiveFeedback("<b>Your copy of JRebel has been activated!</b> License file was saved in <b>"
                    + path + "</b>");
                wizardState.renewLicenseStatus();
              }
              else {
                showWarningFeedback("License code was verified, but could not be saved!");

                // revert
                File currentFile = wizardState.licenseFile().get();
                if (currentFile != null) {
                  wizardState.setHasValidLicense(LicenseUtil.checkLicense(currentFile) == null);
                }
                else {
                  wizardState.setHasValidLicense(LicenseUtil.checkLicense() == null);
                }
              }
            }
          }
          else {
            showWarningFeedback("Invalid license code.");
          }
        }
        catch (Exception e64) {
          showWarningFeedback("Invalid license code.");
        }
      }
    });
    return licenseCode;
  }

  private void showPositiveFeedback(String message) {
    licenseCodeMessage.setIcon(IconStore.doneIcon);
    licenseCodeMessage.setText("<html>" + message + "</html>");
  }

  private void showWarningFeedback(String message) {
    licenseCodeMessage.setIcon(IconStore.errorIcon);
    licenseCodeMessage.setText("<html>" + message + "</html>");
  }

  private void resetFeedbackMessages() {
    licenseCodeMessage.setIcon(null);
    licenseCodeMessage.setText("");
  }

  /**
   * Clears only the feedback label; the entered text stays in the pane.
   */
  public void resetPanelState() {
    resetFeedbackMessages();
  }
}
