/*
 * Swing panel that lets the user switch the license between online and offline (leased) mode, pick
 * an offline seat duration in days, and toggle automatic renewal of the offline seat. The
 * constructor builds the layout through initComponents, seeds the spinner from the saved
 * configuration, then wires the main button according to whether the given status already holds an
 * offline lease. Going offline and renewing both read the spinner, save it to the default
 * configuration and pass it to the licensing singleton's goOffline. Failures are logged and shown
 * in an error dialog whose text comes from walking the exception's cause chain. The checkbox
 * writes its state straight to AutoRenewOfflineSeatScheduler.
 */
package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class LicServerPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

	/**
	 * Inclusive bounds in days for the offline seat duration, used both to clamp the stored value
	 * and as the spinner's limits.
	 */
	public static final int MINIMUM = 1;
	public static final int MAXIMUM = 15;
	private static final String MESSAGE_GO_ONLINE = "Work online";
	private static final String MESSAGE_GO_OFFLINE = "Work offline";

	/**
	 * Only checked for null by the action handlers: when it is null, going online or offline does
	 * nothing.
	 */
	private final LicenseDataPanelController controller;

	/**
	 * Creates new form LicServerPanel
	 */
	public LicServerPanel(final LicenseDataPanelController controller, final LicensingStatus status) 
	{
		super();
		this.controller = controller;
		// initComponents must run first because every later step uses the fields it creates;
		// initSpinnerModel then replaces the spinner's default model.
		SwingUtils.safeSwingOperationBlocking(new Runnable() {
			public void run() {
				initComponents();
				initSpinnerModel();
				// With an offline lease the button goes back online and the renew button stays
				// visible; otherwise the button goes offline and renewing is hidden. The label set
				// here overrides the one initComponents gives.
				if(status.license.isOfflineLease()){
					buttonWorkOnlineOffline.setText(MESSAGE_GO_ONLINE);
					buttonWorkOnlineOffline.addActionListener(event -> processGoOnlineAction());					
				} else {
					buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
					buttonWorkOnlineOffline.addActionListener(event -> processGoOfflineAction());					
					buttonRenewOfflineSeat.setVisible(false);
				}
				buttonRenewOfflineSeat.addActionListener(event -> processRenewOfflineSeat());
				hyperLabelMoreInfoOnOfflineSeats.setLink("http://docs.example/license-server/configuration/client-configuration.html#offline-seats");
				// Reflects the scheduler's current setting; setSelected does not fire the
				// ActionListener, so this does not write the value back.
				autoRenewCheckbox.setSelected(AutoRenewOfflineSeatScheduler.isLSAutorenewOffline());
			}
		});
	}   

	/**
	 * Renewing sends the same request as going offline: a fresh goOffline call with the spinner's
	 * current duration.
	 */
	final void processRenewOfflineSeat(){
		processGoOfflineAction();
	}

	final void processGoOnlineAction(){

		if (controller != null) {
			try {
				JRebelLicensing.getInstance().goOnline(); 
			} catch (Exception ex) {
				log.error("Exception during 'go online' action", ex);
				showErrorDialog("Error", ex);
			}
		}
	}

	/**
	 * The duration is read and saved before goOffline runs, so the configuration keeps the chosen
	 * days even when goOffline then throws.
	 */
	final void processGoOfflineAction(){

		if (controller != null) {
			try {
				JRebelLicensing.getInstance().goOffline(getAndSaveOfflineSeatDuration()); 
			}
			catch (Exception ex) {
				log.error("Exception during 'go offline' action", ex);
				showErrorDialog("Error", ex);
			}
		}
	}

	/**
	 * The dialog is shown through SwingUtils.safeSwingOperation, and the message string is turned
	 * into a string or label by SwingUtils before display.
	 */
	private void showErrorDialog(final String title, final Exception ex) {
		SwingUtils.safeSwingOperation(() -> {
			JOptionPane.showMessageDialog(this, 
					SwingUtils.decodeStringToStringOrJLabel(extractMessage(ex)), 
					title, JOptionPane.ERROR_MESSAGE);
		});
	}

	/**
	 * Walks the cause chain until it finds an ActivationException with non-empty error text.
	 * Example: a RuntimeException wrapping an ActivationException with text X yields X; if the
	 * deepest cause has no usable text, the result is "Unexpected error: " plus that deepest
	 * exception's class name. It never returns null.
	 */
	private String extractMessage(Throwable ex) {
		String text = null;
		if(ex instanceof Licensing.ActivationException){
			text = ((Licensing.ActivationException)ex).getErrorText();
		}
		if(text == null || text.isEmpty()){
			if(ex.getCause() == null){
				text = "Unexpected error: " + ex.getClass().getName(); 
			} else {
				text = extractMessage(ex.getCause());
			}
		}
		return text;
	}

	private int getAndSaveOfflineSeatDuration(){
		// The cast holds because initSpinnerModel installs a SpinnerNumberModel built from int
		// values, so the value is an Integer within MINIMUM..MAXIMUM.
		int days = (Integer)spinnerOfflineSeatDuration.getModel().getValue();
		JRebelConfiguration config = JRebelConfiguration.getDefault();
		config.offlineLeaseDuration().setValue(days);
		// Saved immediately, so the next panel built reads this duration in
		// getDefaultOfflineLeaseDurationValue.
		config.save();
		return days;
	}

	final void initSpinnerModel() {
		int spinValue = getDefaultOfflineLeaseDurationValue();
		spinnerOfflineSeatDuration.setModel(new SpinnerNumberModel(spinValue, MINIMUM, MAXIMUM, 1));  
	}

	/**
	 * Clamps the stored or default value into MINIMUM..MAXIMUM, since SpinnerNumberModel rejects
	 * an initial value outside its bounds: 30 becomes 15, 0 becomes 1, 7 stays 7.
	 */
	private int getDefaultOfflineLeaseDurationValue(){
		int spinValue = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
		return Math.min(Math.max(spinValue, MINIMUM), MAXIMUM);		
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	final void initComponents() {

		buttonWorkOnlineOffline = new JButton();
		buttonRenewOfflineSeat = new JButton();
		fillerBetweenButtonAndSpinner = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		panelOfflineSeatDurationChoice = new JPanel();
		labelTitle = new JLabel();
		spinnerOfflineSeatDuration = new JSpinner();
		labelDays = new JLabel();
		hyperLabelMoreInfoOnOfflineSeats = new JHyperLabel("More info on offline seats", "http://docs.example/license-server/configuration/client-configuration.html#offline-seats");
		autoRenewCheckbox = new javax.swing.JCheckBox();

		// Row 0 holds the two buttons, a filler whose large weightx absorbs all spare width, and
		// the duration sub-panel in column 3. Row 1 holds the info label across columns 0 to 2 and
		// the checkbox under the sub-panel.
		setLayout(new GridBagLayout());

		buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 16);
		add(buttonWorkOnlineOffline, gridBagConstraints);

		buttonRenewOfflineSeat.setText("Renew offline seat");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		add(buttonRenewOfflineSeat, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		// The weight is far above the sub-panel's default of zero, so extra width goes to this gap
		// and keeps the buttons left and the duration choice right.
		gridBagConstraints.weightx = 1000.0;
		add(fillerBetweenButtonAndSpinner, gridBagConstraints);

		panelOfflineSeatDurationChoice.setLayout(new GridBagLayout());

		labelTitle.setText("Offline seat duration ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 32, 0, 8);
		panelOfflineSeatDurationChoice.add(labelTitle, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// The internal padding widens the spinner beyond its preferred size so two-digit values
		// fit comfortably.
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.weightx = 100.0;
		panelOfflineSeatDurationChoice.add(spinnerOfflineSeatDuration, gridBagConstraints);

		labelDays.setText("days");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 8, 0, 8);
		panelOfflineSeatDurationChoice.add(labelDays, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(panelOfflineSeatDurationChoice, gridBagConstraints);

		hyperLabelMoreInfoOnOfflineSeats.setHorizontalTextPosition(SwingConstants.LEFT);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(8, 0, 0, 0);
		add(hyperLabelMoreInfoOnOfflineSeats, gridBagConstraints);

		autoRenewCheckbox.setText("Autorenew offline seat");
		autoRenewCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
		autoRenewCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				autoRenewCheckboxActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(8, 0, 0, 4);
		add(autoRenewCheckbox, gridBagConstraints);

	}// </editor-fold>                        

	private void autoRenewCheckboxActionPerformed(ActionEvent evt) {    
		// Writes the checkbox state through on every click; the constructor reads the same setting
		// back to initialize the box.
		AutoRenewOfflineSeatScheduler.setLSAutorenewOffline(autoRenewCheckbox.isSelected());
	}   

	/**
	 * All of these are created in initComponents and stay null until it runs.
	 */
	javax.swing.JCheckBox autoRenewCheckbox;
	javax.swing.JButton buttonRenewOfflineSeat;
	javax.swing.JButton buttonWorkOnlineOffline;
	private javax.swing.Box.Filler fillerBetweenButtonAndSpinner;
	JHyperLabel hyperLabelMoreInfoOnOfflineSeats;
	private JLabel labelDays;
	private JLabel labelTitle;
	private JPanel panelOfflineSeatDurationChoice;
	private JSpinner spinnerOfflineSeatDuration;
	// End of variables declaration                   
}
