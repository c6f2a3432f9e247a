package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * The "I already have a license" tab: activates with a license server URL and e-mail (team evaluation or online
 * account), an activation code, or a license file. An empty or malformed field is caught here; the rest goes to the
 * controller, which hands it to the licensing and shows the result through the dialog.
 */
public class JRebelLicenseActivationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = 1L;

  public interface Controller {
    /** What the tab shows when it opens (see {@link InitialDataProvider}). */
    Data getInitialData();

    void onButtonActivate(JRebelLicenseActivationPanel panel, Data data);
  }

  public enum Mode {
    LICENSE_SERVER("License server URL or team URL"),
    ACTIVATION_CODE("Activation code"),
    LICENSE_FILE("License file");

    private final String label;

    Mode(String label) {
      this.label = label;
    }
  }

  /** What the user entered (or what the tab starts with). */
  public static class Data {
    public final Mode mode;
    public final String token;
    public final File licenseFile;
    public final String serverUrl;
    public final String userEmail;
    public final boolean isEmailRequestingDialog;

    public Data(Mode mode, String token, File licenseFile, String serverUrl, String userEmail, boolean isEmailRequestingDialog) {
      this.mode = mode;
      this.token = token;
      this.licenseFile = licenseFile;
      this.serverUrl = serverUrl;
      this.userEmail = userEmail;
      this.isEmailRequestingDialog = isEmailRequestingDialog;
    }
  }

  private final Controller controller;
  private final ActionListener activateJRebelButtonListener = JRebelLicenseActivationPanelLambda1.lambdaFactory$(this);
  private final Map<Mode, JRadioButton> modeButtons = new EnumMap<>(Mode.class);
  private final CardLayout cards = new CardLayout();
  private final JPanel fields = new JPanel(cards);
  private final JTextField serverUrlField = new JTextField(30);
  private final JTextField emailField = new JTextField(30);
  private final JTextArea tokenArea = new JTextArea(4, 30);
  private final JTextField licenseFileField = new JTextField(30);
  private final JLabel labelMessage = new JLabel(" ");
  private Mode mode;

  public JRebelLicenseActivationPanel(@NotNull Controller controller, @NotNull LicensingStatus licensingStatus,
      @NotNull ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    setName(getClass().getSimpleName());
    this.controller = controller;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JHtmlLabel title = new JHtmlLabel(Messages.LBL_ACTIVATE_JREBEL_WITH_LICENSE + " <a href=\"" + WebLink.getJrebelBuyALicenseLink(licensingStatus)
        + "\">Buy a license</a>");
    title.addLinkListener(JRebelLicenseActivationPanelLambda3.lambdaFactory$());
    add(title);

    ButtonGroup group = new ButtonGroup();
    JPanel modes = new JPanel(new GridLayout(1, 0));
    for (Mode m : Mode.values()) {
      JRadioButton button = new JRadioButton(m.label);
      button.setActionCommand(m.name());
      button.addActionListener(JRebelLicenseActivationPanelLambda2.lambdaFactory$(this));
      group.add(button);
      modes.add(button);
      modeButtons.put(m, button);
    }
    add(modes);

    JPanel server = new JPanel(new GridLayout(0, 1));
    server.add(new JLabel("License server URL or team URL:"));
    server.add(serverUrlField);
    server.add(new JLabel("E-mail:"));
    server.add(emailField);
    fields.add(server, Mode.LICENSE_SERVER.name());
    tokenArea.setLineWrap(true);
    fields.add(new JScrollPane(tokenArea), Mode.ACTIVATION_CODE.name());
    JPanel file = new JPanel(new GridLayout(0, 1));
    file.add(new JLabel("Path to the license file (jrebel.lic):"));
    file.add(licenseFileField);
    fields.add(file, Mode.LICENSE_FILE.name());
    add(fields);
    add(labelMessage);

    Data data = controller.getInitialData();
    serverUrlField.setText(data.serverUrl);
    emailField.setText(data.userEmail);
    tokenArea.setText(data.token);
    licenseFileField.setText(data.licenseFile == null ? "" : data.licenseFile.getPath());
    selectMode(data.mode);
    if (data.isEmailRequestingDialog) {
      emailField.requestFocusInWindow();
    }
  }

  void selectMode(Mode mode) {
    this.mode = mode;
    modeButtons.get(mode).setSelected(true);
    cards.show(fields, mode.name());
  }

  static void _lambda$new$0(JRebelLicenseActivationPanel panel, ActionEvent event) {
    panel.selectMode(Mode.valueOf(event.getActionCommand()));
  }

  static void _lambda$new$1(JHtmlLabel label, String link) {
    WebLink.browse(link);
  }

  final void buttonActivateJRebelActionPerformed(ActionEvent event) {
    String error = validateForm();
    if (error != null) {
      showMessage(new ActivationPanelMessage(error, ActivationPanelMessage.Type.ERROR));
      return;
    }
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    String file = licenseFileField.getText().trim();
    controller.onButtonActivate(this, new Data(mode, tokenArea.getText().trim(), file.isEmpty() ? null : new File(file),
        serverUrlField.getText().trim(), emailField.getText().trim(), false));
  }

  private String validateForm() {
    switch (mode) {
      case LICENSE_SERVER:
        String url = serverUrlField.getText().trim();
        if (url.isEmpty()) return "Please provide the license server URL or team URL.";
        try {
          URI uri = new URI(url);
          if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return "The license server URL is not valid: " + url;
          }
        } catch (Exception e) {
          return "The license server URL is not valid: " + url;
        }
        if (!JRebelTrialOnlineActivationPanel.EMAIL_PATTERN.matcher(emailField.getText().trim()).matches()) {
          return Messages.ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
        }
        return null;
      case ACTIVATION_CODE:
        return tokenArea.getText().trim().isEmpty() ? "Please enter your activation code." : null;
      default:
        String path = licenseFileField.getText().trim();
        if (path.isEmpty()) return "Please provide the path to your license file.";
        return new File(path).isFile() ? null : "The license file does not exist: " + path;
    }
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  protected void updateButtons() {
    buttonManager.setPrimaryButtonContent(ActivationPanelButtonManager.Content.ACTIVATE_JREBEL, activateJRebelButtonListener);
    buttonManager.setCloseButtonDefaultContent();
    buttonManager.secondaryButton.hideButton();
  }

  @Override
  public void setFormEnabled(boolean state) {
    serverUrlField.setEnabled(state);
    emailField.setEnabled(state);
    tokenArea.setEnabled(state);
    licenseFileField.setEnabled(state);
    buttonManager.primaryButton.setEnabled(state);
    buttonManager.closeButton.setEnabled(true);
  }
}

final class JRebelLicenseActivationPanelLambda1 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  private JRebelLicenseActivationPanelLambda1(JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    panel.buttonActivateJRebelActionPerformed(event);
  }

  public static ActionListener lambdaFactory$(JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda1(panel);
  }
}

final class JRebelLicenseActivationPanelLambda2 implements ActionListener {
  private final JRebelLicenseActivationPanel panel;

  private JRebelLicenseActivationPanelLambda2(JRebelLicenseActivationPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    JRebelLicenseActivationPanel._lambda$new$0(panel, event);
  }

  public static ActionListener lambdaFactory$(JRebelLicenseActivationPanel panel) {
    return new JRebelLicenseActivationPanelLambda2(panel);
  }
}

final class JRebelLicenseActivationPanelLambda3 implements JHtmlLabel.LinkListener {
  private static final JRebelLicenseActivationPanelLambda3 instance = new JRebelLicenseActivationPanelLambda3();

  private JRebelLicenseActivationPanelLambda3() {}

  @Override
  public void onLinkActivated(JHtmlLabel label, String link) {
    JRebelLicenseActivationPanel._lambda$new$1(label, link);
  }

  public static JHtmlLabel.LinkListener lambdaFactory$() {
    return instance;
  }
}
