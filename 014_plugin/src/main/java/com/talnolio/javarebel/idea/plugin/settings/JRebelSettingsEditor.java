/*
 * Builds and drives a Swing settings form for choosing the JRebel location, notifications,
 * license-server proxy use and offline token length, and shows the current license status. The
 * constructor builds the components, wires the listeners, loads values from the shared
 * JRebelConfiguration, and starts a first license refresh. Settings-page callers move the path,
 * notification and embedded flags through importFrom, exportTo, isModified and checkConfig using
 * JRebelSettings, while save writes the proxy flag and offline duration straight into the shared
 * configuration. License status is read on one background thread, and every widget update is
 * posted back to the Swing event thread with invokeLater.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.EmbeddedJRebelPath;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class JRebelSettingsEditor {

  /**
   * Outer panel that holds every section. It is built by $$$setupUI$$$ and handed to the host
   * through both root-component getters.
   */
  private JPanel rootComponent;
  private JTextField rebelLocationTextField;
  private JButton browseButton;
  private JCheckBox notifications;
  private JCheckBox embedded;
  private JPanel licenseInformationPanel;
  private JTextPane licenseTextPane;
  private JCheckBox useIDEAProxySettingsCheckBox;
  private JButton workOfflineButton;
  private JButton workOnlineButton;
  /**
   * Offline token length in days, limited by the layout setup to 1..15 and snapping to each whole
   * day.
   */
  private JSlider offlineDurationSlider;
  private JLabel tokenDurationLabel;

  /**
   * Single background thread for license lookups. Refreshes run one at a time in the order they
   * were requested, so a later refresh's text lands after an earlier one's.
   */
  private Executor executor;
  private LicenseInfoFormatter licenseFormatter;

  public JRebelSettingsEditor() {
    // Must run first: every field used by the listener wiring below is created here, and would
    // still be null before this call.
    $$$setupUI$$$();
    // Created before refreshUI at the end of the constructor, because refreshLicenseInfoField
    // submits work to this executor and formats with licenseFormatter.
    executor = Executors.newSingleThreadExecutor();
    licenseFormatter = new LicenseInfoFormatter();

    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseForFile(rebelLocationTextField);
      }
    });
    embedded.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyEmbeddedLogic();
      }
    });

    // Any change to the configured license file re-reads and redraws the license status. The
    // listener is registered on the shared configuration and holds this editor.
    JRebelConfiguration.getDefault().licenseFile().addValueChangedListener(new IValueChangedListener<File>() {
      public void valueChanged(IOption<File> iOption) {
        refreshLicenseInfoField(false);
      }
    });

    // The go-offline action is handed the slider so it can read the chosen duration when the
    // button is pressed.
    workOfflineButton.addActionListener(LicenseServerUtils.createGoOfflineAction(workOfflineButton, offlineDurationSlider));
    workOnlineButton.addActionListener(LicenseServerUtils.createGoOnlineAction(workOnlineButton));
    useIDEAProxySettingsCheckBox.setSelected(JRebelConfiguration.getDefault().passProxySettings().getValueOrDefault());
    // The stored duration is applied before the change listener is attached, so this setValue does
    // not update the label. The explicit refreshOfflineTokenLabelValue call below fills it in
    // instead.
    offlineDurationSlider.setValue(JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
    offlineDurationSlider.addChangeListener(getOfflineDurationChangeListener());
    refreshOfflineTokenLabelValue();

    // Both the server URL and the pass-proxy flag feed refreshProxy, so a change to either
    // re-decides the proxy state. refreshProxy is then called once to apply the current values.
    JRebelConfiguration.getDefault().licenseServerUrl().addValueChangedListener(createRefreshProxyListener());
    JRebelConfiguration.getDefault().passProxySettings().addValueChangedListener(createRefreshProxyListener());
    refreshProxy();
    refreshUI();
  }

  /**
   * With embedded mode on, the path field and Browse button are made read-only, since
   * getJavaRebelPath then ignores the field.
   */
  private void applyEmbeddedLogic() {
    boolean disable = !embedded.isSelected();
    rebelLocationTextField.setEditable(disable);
    rebelLocationTextField.setEnabled(disable);
    browseButton.setEnabled(disable);
  }

  /**
   * When save is true, the shared configuration is persisted before the lookup is queued, so the
   * lookup sees the saved state. Every call shown passes false.
   */
  private void refreshLicenseInfoField(final boolean save) {
    // Posted to the event thread at once, so "Loading.." shows until the background task posts the
    // formatted text.
    setLicenseText("Loading..");
    if (save) {
      JRebelConfiguration.getDefault().save();
    }
    executor.execute(new Runnable() {
      public void run() {
        // Runs on the executor thread. The licensing status is fetched once for the HTML text and
        // again for the button states.
        JRebelLicensing licensing = JRebelIntegration.getInstance().getLicensing();
        String licenseText = licenseFormatter.formMessage(licensing.getLicensingStatus());
        setLicenseText(licenseText);

        Either<String, Licensing.SDKLicenseInfo> result = licensing.getLicensingStatus().toEither();
        // Both flags stay false when the status carries no license info (a Left result). That
        // disables all license-server controls.
        boolean isOfflineToken = false, isUsingLicenseServer = false;
        if (result.isRight()) {
          isOfflineToken = result.getRight().isOfflineLease();
          isUsingLicenseServer = isUsingLicenseServer(result.getRight().getLicenseSource());
        }

        refreshUIConcurrently(isUsingLicenseServer, isOfflineToken);
      }
    });
  }

  /**
   * Example: a server license without an offline token enables Work offline, the slider and the
   * proxy box, and disables Work online. Once an offline token exists, only Work online and the
   * proxy box remain enabled. For a non-server license all four are disabled.
   */
  private void refreshUIConcurrently(final boolean isUsingLicenseServer, final boolean isOfflineToken) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        workOfflineButton.setEnabled(isUsingLicenseServer && !isOfflineToken);
        workOnlineButton.setEnabled(isUsingLicenseServer && isOfflineToken);
        offlineDurationSlider.setEnabled(isUsingLicenseServer && !isOfflineToken);
        useIDEAProxySettingsCheckBox.setEnabled(isUsingLicenseServer);
      }
    });
  }

  /**
   * May be called from any thread, because the text is always set on the Swing event thread.
   */
  private void setLicenseText(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        licenseTextPane.setText(text);
      }
    });
  }

  /**
   * The chooser accepts single files, including jars, but not folders. If the dialog is cancelled
   * it returns null and the field keeps its text.
   */
  private void browseForFile(@NotNull JTextField target) {
    VirtualFile vf = FileChooser.chooseFile(rootComponent, new FileChooserDescriptor(true, false, true, true, false, false));
    if (vf != null) {
      target.setText(vf.getCanonicalPath());
    }
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * Compares the form against stored settings: path, notifications and embedded flag against data,
   * and proxy flag and duration against the shared configuration. In embedded mode the path
   * compared is the embedded one, not the text field, so edits in the disabled field are not
   * counted.
   */
  public boolean isModified(@NotNull JRebelSettings data) {
    return !getJavaRebelPath().equals(data.getJavaRebelPath()) || getNotifications() != data.getNotifications() ||
      isEmbedded() != data.getEmbedded() ||
      useIDEAProxySettingsCheckBox.isSelected() != JRebelConfiguration.getDefault().passProxySettings().getValueOrDefault() ||
      offlineDurationSlider.getValue() != JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
  }

  /**
   * Writes only the two license-server options. Changing the proxy flag fires the listener
   * registered in the constructor, so refreshProxy runs before refreshUI.
   */
  public void save() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    conf.passProxySettings().setValue(useIDEAProxySettingsCheckBox.isSelected());
    JRebelConfiguration.getDefault().offlineLeaseDuration().setValue(offlineDurationSlider.getValue());

    refreshUI();
  }

  /**
   * Rejects a blank or nonexistent path. For example, "   " or a missing file gives a
   * ConfigurationException that names the path. In embedded mode the embedded path is the one
   * checked.
   */
  public void checkConfig() throws ConfigurationException {
    String javaRebelPath = getJavaRebelPath();
    if ("".equals(javaRebelPath.trim()) || !new File(javaRebelPath).exists()) {
      throw new ConfigurationException(
        "JRebel was not found from \"" + javaRebelPath + "\"");
    }
  }

  public void importFrom(@NotNull JRebelSettings data) {
    setJavaRebelPath(data.getJavaRebelPath());
    setNotifications(data.getNotifications());
    // JCheckBox.setSelected does not fire ActionEvents, so the embedded listener does not run
    // here. applyEmbeddedLogic is called directly to sync the field and button.
    setEmbedded(data.getEmbedded());
    applyEmbeddedLogic();
  }

  public void exportTo(@NotNull JRebelSettings data) {
    data.setJavaRebelPath(getJavaRebelPath());
    data.setNotifications(getNotifications());
    data.setEmbedded(isEmbedded());
    // After exporting, the license panel is reloaded so it reflects the settings just written.
    refreshLicenseInfoField(false);
  }

  /**
   * In embedded mode, returns the embedded path, or throws IllegalStateException when that path is
   * null. Otherwise returns the text field's contents, which may be empty but not null in normal
   * Swing use.
   */
  @NotNull
  private String getJavaRebelPath() {
    if (isEmbedded()) {
      String rebelPath = EmbeddedJRebelPath.getRebelPath();
      if (rebelPath != null) { return rebelPath; }
    } else {
      String text = rebelLocationTextField.getText();
      if (text != null) { return text; }
    }
    throw new IllegalStateException("@NotNull method com/talnolio/javarebel/idea/plugin/settings/JRebelSettingsEditor.getJavaRebelPath must not return null");
  }

  private void setJavaRebelPath(String selectedPath) {
    rebelLocationTextField.setText(selectedPath);
  }

  public boolean isEmbedded() {
    return embedded.isSelected();
  }

  public void setEmbedded(boolean useEmbedded) {
    embedded.setSelected(useEmbedded);
  }

  private boolean getNotifications() {
    return notifications.isSelected();
  }

  private void setNotifications(boolean selected) {
    notifications.setSelected(selected);
  }

  protected void refreshUI() {
    refreshLicenseInfoField(false);
  }

  /**
   * Only a SERVER license source counts. Any other source, or null, gives false.
   */
  protected boolean isUsingLicenseServer(LicenseSource licenseSource) {
    return licenseSource == LicenseSource.SERVER;
  }

  /**
   * The proxy is turned off when no license server URL is set or when passing proxy settings is
   * off. It is turned on only when both a URL is set and passing is on.
   */
  protected void refreshProxy() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    if (conf.licenseServerUrl().getValue() == null || !conf.passProxySettings().getValueOrDefault()) {
      LicenseServerUtils.disableProxy();
    } else {
      LicenseServerUtils.enableProxy();
    }
  }

  private IValueChangedListener createRefreshProxyListener() {
    return new IValueChangedListener() {
      public void valueChanged(IOption iOption) {
        refreshProxy();
      }
    };
  }

  /**
   * Picks singular or plural by value. For example, 1 gives "1 day" and 3 gives "3 days". The
   * slider minimum of 1 means no zero case arises.
   */
  private void refreshOfflineTokenLabelValue() {
    tokenDurationLabel.setText(Integer.toString(offlineDurationSlider.getValue()) +
        (offlineDurationSlider.getValue() > 1 ? " days" : " day"));
  }

  /**
   * Public so the same label-refresh behaviour can be attached to the slider. The constructor
   * attaches it once.
   */
  public ChangeListener getOfflineDurationChangeListener() {
    return new ChangeListener() {
      public void stateChanged(ChangeEvent changeEvent) {
        refreshOfflineTokenLabelValue();
      }
    };
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   */
  private void $$$setupUI$$$() {
    // The root grid has 4 rows: setup, license information, miscellaneous and license server. Each
    // section spans columns 0-3, and a vertical spacer sits in column 4.
    rootComponent = new JPanel();
    rootComponent.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.setEnabled(true);
    rootComponent.add(panel1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel1.setBorder(BorderFactory.createTitledBorder(null, "Miscellaneous", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    notifications = new JCheckBox();
    notifications.setText("Enable JRebel notifications");
    notifications.setToolTipText("Enables balloon popups for the stats, license information, etc");
    panel1.add(notifications, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    licenseInformationPanel = new JPanel();
    licenseInformationPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    rootComponent.add(licenseInformationPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    licenseInformationPanel.setBorder(BorderFactory.createTitledBorder(null, "License information", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    licenseTextPane = new JTextPane();
    licenseTextPane.setContentType("text/html");
    licenseTextPane.setEditable(false);
    licenseTextPane.setBackground(UIManager.getColor("TextArea.lockedBackground"));
    // Minimum size of 150x30 keeps the HTML license text visible when the dialog is small.
    licenseInformationPanel.add(licenseTextPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 30), null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    rootComponent.add(panel2, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel2.setBorder(BorderFactory.createTitledBorder(null, "JRebel setup", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("JRebel location");
    panel2.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    rebelLocationTextField = new JTextField();
    // Minimum width of 150 stops the path field from collapsing beside the Browse button.
    panel2.add(rebelLocationTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    browseButton = new JButton();
    browseButton.setText("Browse...");
    panel2.add(browseButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    embedded = new JCheckBox();
    embedded.setText("Use embedded JRebel version");
    panel2.add(embedded, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    rootComponent.add(spacer2, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 7, new Insets(0, 0, 0, 0), -1, -1));
    rootComponent.add(panel3, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel3.setBorder(BorderFactory.createTitledBorder(null, "License server", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    useIDEAProxySettingsCheckBox = new JCheckBox();
    useIDEAProxySettingsCheckBox.setText("Use IDEA proxy settings for license server");
    panel3.add(useIDEAProxySettingsCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    panel3.add(spacer3, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("License server can be configured from activation panel");
    panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer4 = new Spacer();
    panel3.add(spacer4, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    workOfflineButton = new JButton();
    workOfflineButton.setText("Work offline");
    panel3.add(workOfflineButton, new GridConstraints(2, 3, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    workOnlineButton = new JButton();
    workOnlineButton.setText("Work online");
    panel3.add(workOnlineButton, new GridConstraints(2, 5, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("Offline token duration:");
    panel3.add(label3, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    tokenDurationLabel = new JLabel();
    tokenDurationLabel.setText("Label");
    panel3.add(tokenDurationLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    offlineDurationSlider = new JSlider();
    // The value is set before min and max. With Swing's default 0..100 range, 1 is accepted, and
    // it still lies inside the final 1..15 range.
    offlineDurationSlider.setValue(1);
    offlineDurationSlider.setMaximum(15);
    offlineDurationSlider.setToolTipText("Offline token duration");
    offlineDurationSlider.setInverted(false);
    offlineDurationSlider.setValueIsAdjusting(false);
    offlineDurationSlider.setMinorTickSpacing(1);
    offlineDurationSlider.setMinimum(1);
    offlineDurationSlider.setPaintTicks(true);
    // Snapping to the minor tick spacing of 1 keeps the stored duration a whole number of days.
    offlineDurationSlider.setSnapToTicks(true);
    offlineDurationSlider.setPaintLabels(true);
    panel3.add(offlineDurationSlider, new GridConstraints(1, 3, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getRootComponent.
    return rootComponent;
  }
}
