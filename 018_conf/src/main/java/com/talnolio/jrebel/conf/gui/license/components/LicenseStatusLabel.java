/*
 * Shows a bordered, bold HTML summary of the current license, and stays hidden unless
 * updateStatusMessage finds a valid one. Each update re-reads the status from the shared wizard
 * state into a field. toStringValidUntil reads that field to add an expiry note, so the field must
 * be set before any message is built.
 */
package com.talnolio.jrebel.conf.gui.license.components;

import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.model.LicenseStatus;
import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseStatusLabel extends JLabel {
  private static final Log log = LogFactory.getLog(LicenseStatusLabel.class);

  private LicenseStatus licenseStatus;
  /**
   * Source of the license status, which is read again on every update rather than cached at
   * construction.
   */
  private WizardState wizardState;

  //
  // Constructors:
  //

  public LicenseStatusLabel(WizardState state) {
    this.wizardState = state;

    setText("");

    this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "License Status"));

    // Hidden until an update confirms a valid license.
    setVisible(false);
  }

  //
  // Public methods:
  //

  public void updateStatusMessage() {
    try {
      // A null status throws at the validity check below and ends in the catch, which hides the
      // label.
      this.licenseStatus = this.wizardState.getLicenseStatus();

      if (this.licenseStatus.isLicenseValid()) {
        log.debug("[valid license]");
        if (this.licenseStatus.isLicenseFileLicensing()) {
          String licenseFilePath = this.licenseStatus.getLicenseFilePath();
          if (licenseFilePath != null) {
            setStatusMessage("You have an existing valid license file at "
              + licenseFilePath + toStringValidUntil() + ". You can replace "
              + "it with another license by following the instructions below.");
          } else {
            setStatusMessage(
              "You have a valid JRebel license file installed"
                + toStringValidUntil() + ". You can replace it with another license by following the instructions below.");
          }
        } else if (this.licenseStatus.isSubscriptionTokenLicensing()) {
          String productDescription = PersistentPreferencesUtil.getProductDescription();
          String productDescriptionSentece = "";
          if (productDescription != null) {
            // These line breaks render only because setStatusMessage wraps the whole text in html
            // tags.
            productDescriptionSentece = "<br/><br/>You are subscribed to product " + productDescription + ". ";
          }

          setStatusMessage(
            "You have a valid myJRebel token licensing set up" + toStringValidUntil()
              + ". " + productDescriptionSentece + "You can replace it with another license by following "
              + "the instructions below."
          );
        } else {
          log.warn("LICENSING STATUS UNKNOWN; license query result: " + this.licenseStatus);
          setVisible(false);
        }
        setVisible(true);
      } else {
        setVisible(false);
      }
    } catch (Exception e) {
      // Any failure while reading the status hides the label rather than leaving an outdated
      // message showing.
      log.warn(e);
      setVisible(false);
    }
  }

  public void setStatusMessage(String status) {
    setText("<html><b>" + status + "</b></html>");
  }

  //
  // Private methods:
  //

  private String toStringValidUntil() {
    // Returns an empty string when the status or its expiry is null, or when the expiry text is
    // empty or the literal "null". Otherwise an expiry value X gives " (valid until X)", which
    // lands just before the sentence's period.
    if (this.licenseStatus == null) {
      return "";
    }

    String validUntil = this.licenseStatus.getValidUntil();
    if ((validUntil == null) || ("null".equals(validUntil))
      || ("".equals(validUntil))) {
      return "";
    }
    return " (valid until " + validUntil + ")";
  }
}
