package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.ActivationPopup;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Settings | JRebel | Activation: activates JRebel with a license file or a license server.
 */
public class ActivationConfigurable implements com.intellij.openapi.options.Configurable {

  private final Executor executor = Executors.newSingleThreadExecutor();
  private JPanel panel;
  private JTextField licenseFileField;
  private JTextField licenseServerField;
  private JTextField emailField;

  public String getDisplayName() {
    return "Activation";
  }

  public Icon getIcon() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    if (panel == null) {
      panel = new JPanel(new GridLayout(0, 2, 4, 4));
      licenseFileField = new JTextField();
      licenseServerField = new JTextField();
      emailField = new JTextField();
      JButton browse = new JButton("Browse...");
      browse.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          VirtualFile file = FileChooser.chooseFile(panel, new FileChooserDescriptor(true, false, false, false, false, false));
          if (file != null) licenseFileField.setText(file.getPath());
        }
      });
      panel.add(new JLabel("License file:"));
      panel.add(licenseFileField);
      panel.add(browse);
      panel.add(button("Activate with license file", true));
      panel.add(new JLabel("License server URL:"));
      panel.add(licenseServerField);
      panel.add(new JLabel("E-mail:"));
      panel.add(emailField);
      panel.add(new JLabel());
      panel.add(button("Activate with license server", false));
      reset();
    }
    return panel;
  }

  private JButton button(String text, final boolean withFile) {
    JButton button = new JButton(text);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        activate(withFile, licenseFileField.getText().trim(), licenseServerField.getText().trim(), emailField.getText().trim());
      }
    });
    return button;
  }

  private void activate(final boolean withFile, final String file, final String server, final String email) {
    executor.execute(new Runnable() {
      public void run() {
        JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
        LicensingStatus status = withFile ? licensing.activateLicenseFile(new File(file)) : licensing.activateLicenseToken(server, email);
        new ActivationPopup(status.toEither()).show();
        JRebelSettingsComponent.getInstance().refresh();
      }
    });
  }

  public boolean isModified() {
    return false;
  }

  public void apply() {
  }

  public void reset() {
    if (panel == null) return;
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    licenseFileField.setText(conf.licenseFile().getValue() == null ? "" : conf.licenseFile().getValue().getPath());
    licenseServerField.setText(conf.licenseServerUrl().getValue() == null ? "" : conf.licenseServerUrl().getValue());
    emailField.setText(conf.licenseServerEmail().getValue() == null ? "" : conf.licenseServerEmail().getValue());
  }

  public void disposeUIResources() {
    panel = null;
  }
}
