/*
 * Shows the JRebel license status as read-only HTML inside an IDE settings panel. The constructor
 * centers a non-editable, transparent editor pane. Both onEntry and updateLicenseStatus rebuild
 * its text through getLicenseStatus, which reads the licensing object from ConfigurationUtil and
 * fills localized message templates. Missing licensing or any exception yields empty text.
 */
package com.talnolio.jrebel.config.ui;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The overview panel for JRebel.
 */
public class OverviewPanel extends DefaultTraversablePanel {
	private static final long serialVersionUID = 1L;

	private JEditorPane licenseInfo = new JEditorPane("text/html", "");

	public OverviewPanel() {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));
		licenseInfo.setEditable(false);
		licenseInfo.setOpaque(false);
		// Takes a fresh JLabel's font so the HTML text matches ordinary Swing labels.
		licenseInfo.setFont(new JLabel().getFont());
		add(licenseInfo, BorderLayout.CENTER);
	}

	/**
	 * @see oracle.ide.panels.DefaultTraversablePanel#onEntry(oracle.ide.panels.TraversableContext)
	 */
	public void onEntry(TraversableContext context) {
		licenseInfo.setText(getLicenseStatus());
	}

	/**
	 * Does the same refresh as onEntry, but can be called without a traversal event.
	 */
	public void updateLicenseStatus() {
		licenseInfo.setText(getLicenseStatus());
	}

	private String getLicenseStatus() {
		try {
			// This local shadows the licenseInfo field and holds the licensing source, not the
			// pane.
			JRebelLicensing licenseInfo = ConfigurationUtil.getLicenseInfo();

			if (licenseInfo == null) {
				return ""; // JRebelLicensing is missing, can't get license
							// status
			}

			LicensingStatus licenseStatus = licenseInfo.getLicensingStatus();

			if (licenseStatus.isValid()) {
				// A valid status holds the license on the right side of the Either, while the
				// invalid branch reads the error from the left.
				Licensing.SDKLicenseInfo license = (Licensing.SDKLicenseInfo) licenseStatus.toEither().getRight();
				String licenseeName = license.getLicenseeName();
				// The license source value is used directly as an index into LICENSES.
				String licenseType = Licensing.SDKLicenseInfo.LICENSES[license.getLicenseSource()];
				String additionalInfo = license.getAdditionalInfo() == null ? "" : license.getAdditionalInfo();

				Calendar validUntil = license.getValidUntil();
				String validUntilStr = "";
				if (validUntil != null) {
					// The pattern gives the full month name, the day without padding and a
					// four-digit year. Without an end date, the valid-until fragment stays empty.
					String dateStr = new SimpleDateFormat("MMMMM d, yyyy").format((validUntil).getTime());
					validUntilStr = MsgProvider.getMsg("config.overview.license.valid.until", dateStr);
				}

				return MsgProvider.getMsg("config.overview.license.info", licenseType, validUntilStr, licenseeName,
						additionalInfo);
			} else {
				return MsgProvider.getMsg("config.overview.license.error", licenseStatus.toEither().getLeft());
			}
		} catch (Exception e) {
			// The exception is logged and the pane goes blank rather than the error reaching the
			// panel.
			Logger.error("Could not retrieve license status", e);
			return "";
		}
	}
}
