/*
 * Hosts the license step: a fixed title, a line naming the current activation type, a status
 * label, and a wrapper panel that swaps in the input subpanel for that type. The type line and the
 * wrapper's active subpanel are refreshed only in beforeRender, which runs once during
 * construction and is public for later calls. License status changes from the wizard state refresh
 * only the status label. Validation always passes, so this step does not block navigation on its
 * own.
 */
package com.talnolio.jrebel.conf.gui.license;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.NavigationContext;
import com.talnolio.jrebel.conf.gui.Validatable;
import com.talnolio.jrebel.conf.gui.WizardLaunchContext;
import com.talnolio.jrebel.conf.gui.license.components.LicenseStatusLabel;
import com.talnolio.jrebel.conf.gui.license.subpanels.ChangingWrapperPanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.model.ActivationType;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.DocUtil;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicensingMasterPanel extends JPanel implements Helper, Validatable {

  private static final Log log = LogFactory.getLog(LicensingMasterPanel.class);

  private final WizardState wizardState;
  private final WizardConfig wizardConfig;

  private JLabel licensingTypeLabel;
  private LicenseStatusLabel licenseStatusBox;
  private ChangingWrapperPanel wrapperPanel;

  private static final long serialVersionUID = 1L;
  public static final boolean debugGuiLayout = false;

  public LicensingMasterPanel(
      NavigationContext navigationContext,
      WizardState state,
      WizardConfig config,
      WizardLaunchContext launchContext
  ) {
    this.wizardState = state;
    this.wizardConfig = config;
    // Created before initGUI because initGUI adds it to the layout and beforeRender calls
    // setActivePanel on it; in the other order both would see a null field.
    this.wrapperPanel = new ChangingWrapperPanel(navigationContext, wizardState, launchContext, wizardConfig, this);
    initGUI();

    // Keeps the status label current whenever the wizard state reports a new license status,
    // independent of beforeRender.
    WizardStateAdapter listener = new WizardStateAdapter() {
      public void licenseStatusChanged(LicenseStatus licenseStatus) {
        updateLicensingStatus(licenseStatus);
      }
    };
    wizardState.addListener(listener);
  }

  private void initGUI() {
    // The content column is a fixed 700 pixels between a 10dlu left margin and a 2dlu right
    // margin; title, type line, status label and wrapper sit at preferred height, and a growing
    // row after the wrapper absorbs extra height.
    FormLayout thisLayout = new FormLayout(
      "10dlu, 700px, 2dlu",
      "2dlu, pref, 2dlu, pref, 12dlu, pref, 10dlu, pref, fill:pref:grow, 2dlu"
    );
    this.setLayout(thisLayout);

    final JLabel title = new JLabel();
    title.setText("<html><h2>License</h2></html>");
    this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));

    licensingTypeLabel = new JLabel();
    this.add(licensingTypeLabel, new CellConstraints("2, 4, 1, 1, default, default"));
    licensingTypeLabel.setText("<html><b>Licensing type:</b> [unknown]</html>");

    licenseStatusBox = new LicenseStatusLabel(wizardState);
    this.add(licenseStatusBox, new CellConstraints("2, 6, 1, 1, default, default"));

    this.add(wrapperPanel, new CellConstraints("2, 8, 1, 1, default, default"));

    beforeRender();
  }

  public boolean validateFields() {
    return true;
  }

  /**
   * Reads the activation type from the wizard state on each call; it must be non-null because
   * getFriendlyName is called on it directly.
   */
  public void beforeRender() {
    ActivationType activationType = wizardState.getActivationType();
    updateLicensingTypeLabelText(activationType);
    licenseStatusBox.updateStatusMessage();
    wrapperPanel.setActivePanel(activationType);
  }

  private void updateLicensingTypeLabelText(ActivationType newActivationType) {
    licensingTypeLabel.setText("<html><b>Licensing type:</b> " + newActivationType.getFriendlyName() + "</html>");
  }

  public void help() {
    try {
      DocUtil.openManual("index.html");
    }
    catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }

  /**
   * The argument is not used; the status label recomputes its own message.
   */
  public void updateLicensingStatus(LicenseStatus licenseStatus) {
    licenseStatusBox.updateStatusMessage();
  }
}
