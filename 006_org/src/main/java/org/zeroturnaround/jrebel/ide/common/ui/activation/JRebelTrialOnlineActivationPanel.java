package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The individual trial tab when trials can be registered online: the user's name, e-mail, phone and organization go to
 * the trial registration once each is filled in.
 */
public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {

  private static final long serialVersionUID = 1L;

  static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  public interface Controller {
    void onButtonActivate(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData data);
  }

  private final Controller controller;
  private final ActionListener activateJRebelButtonListener = e -> buttonActivateActionPerformed();

  private final JTextField firstNameField = new JTextField(25);
  private final JTextField lastNameField = new JTextField(25);
  private final JTextField emailField = new JTextField(25);
  private final JTextField phoneField = new JTextField(25);
  private final JTextField companyField = new JTextField(25);
  private final JLabel labelMessage = new JLabel(" ");

  public JRebelTrialOnlineActivationPanel(@NotNull Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    setName(getClass().getSimpleName());
    this.controller = controller;

    TrialRegistrationFormData preFilled = TrialRegistrationFormData.preFilled();
    firstNameField.setText(preFilled.getFirstName());
    lastNameField.setText(preFilled.getLastName());

    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    addRow(form, "First name:", firstNameField);
    addRow(form, "Last name:", lastNameField);
    addRow(form, "E-mail:", emailField);
    addRow(form, "Phone:", phoneField);
    addRow(form, "Organization:", companyField);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new JLabel("Start your free trial of JRebel:"));
    add(form);
    add(labelMessage);
  }

  private static void addRow(JPanel form, String label, JTextField field) {
    field.setName(label);
    form.add(new JLabel(label));
    form.add(field);
  }

  final void buttonActivateActionPerformed() {
    String error = validateForm();
    if (error != null) {
      showMessage(new ActivationPanelMessage(error, ActivationPanelMessage.Type.ERROR));
      return;
    }
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonActivate(this, new TrialRegistrationFormData(firstNameField.getText().trim(),
        lastNameField.getText().trim(), emailField.getText().trim(), phoneField.getText().trim(),
        companyField.getText().trim(), Watcher.getInstance().getLicensing().getGuid()));
  }

  private String validateForm() {
    if (firstNameField.getText().trim().isEmpty()) return Messages.ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING;
    if (lastNameField.getText().trim().isEmpty()) return Messages.ERR_TRIAL_ACTIVATION_LASTNAME_MISSING;
    if (!EMAIL_PATTERN.matcher(emailField.getText().trim()).matches()) return Messages.ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
    if (phoneField.getText().trim().isEmpty()) return Messages.ERR_TRIAL_ACTIVATION_PHONE_MISSING;
    if (companyField.getText().trim().isEmpty()) return Messages.ERR_TRIAL_ACTIVATION_COMPANY_MISSING;
    return null;
  }

  @Override
  protected JLabel getMessageLabel() {
    return labelMessage;
  }

  @Override
  protected void updateButtons() {
    buttonManager.setPrimaryButtonContent(ActivationPanelButtonManager.Content.ACTIVATE_JREBEL, activateJRebelButtonListener);
    buttonManager.closeButton.hideButton();
    buttonManager.secondaryButton.hideButton();
  }

  @Override
  public void setFormEnabled(boolean state) {
    for (JTextField field : new JTextField[] { firstNameField, lastNameField, emailField, phoneField, companyField }) {
      field.setEnabled(state);
    }
    buttonManager.primaryButton.setEnabled(state);
    buttonManager.closeButton.setEnabled(true);
  }
}
