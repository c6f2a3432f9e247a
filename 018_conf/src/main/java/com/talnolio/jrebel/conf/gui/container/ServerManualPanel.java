/*
 * Lets the user pick a Java version, an operating system and a server from three combo boxes, and
 * shows the matching bundled HTML guide below them. Each box writes its choice into the shared
 * WizardState through actionPerformed. The state's listener copies values back into the boxes and
 * reloads the page, keeping boxes and state in step in both directions. A Java version change also
 * refills the server list from getServersAvailable, and onJavaVersionSelect keeps the previous
 * server when the new list still holds it.
 */
package com.talnolio.jrebel.conf.gui.container;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.JavaVersion;
import com.talnolio.jrebel.conf.bus.wizard.OperatingSystem;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.VariableUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manual configuration panel for JRebel.
 * 
 */
public class ServerManualPanel extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private final static Log log = LogFactory.getLog(ServerManualPanel.class); 
  
	private final WizardState wizardState;

	private JEditorPane content;
	private JComboBox javaVersionSelect;
	private JComboBox operatingSystemSelect;
	private JComboBox serverSelect;
	/**
	 * Kept as a field so that updateServerSelect and onJavaVersionSelect can refill and search the
	 * server list in place, on the same model the box shows.
	 */
	private DefaultComboBoxModel serverSelectModel;

	/**
	 * Re-entrancy guard for actionPerformed, true only while one selection is being handled.
	 */
	private boolean acting = false;

	public ServerManualPanel(WizardState wizardState) {
		this.wizardState = wizardState;

		initGUI();
	}

	private void initGUI() {
		FormLayout fl = new FormLayout(
				"5dlu, fill:default:grow, 5dlu, pref, 5dlu", 
				"2dlu, pref, 1dlu, pref, 5dlu, fill:default:grow");
		this.setLayout(fl);

		{
			JLabel title = new JLabel();
			title.setText("<html><h2>Server Configuration Guide</h2></html>");
			this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));
		}
		{
			JPanel settingPanel = new JPanel();

			FormLayout layout = new FormLayout(
					"pref, 5dlu, fill:default:grow",
					"pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
			settingPanel.setLayout(layout);
			this.add(settingPanel, new CellConstraints(
					"2, 4, 3, 1, default, default"));
			{
				JLabel text = new JLabel();
				text.setText("<html>Choose your server settings:</html>");
				settingPanel.add(text, new CellConstraints(
						"1, 1, 3, 1, default, default"));
			}
			{
				// Java Version
				JLabel javaSelectLabel = new JLabel();
				javaSelectLabel.setText("Java Version:");
				settingPanel.add(javaSelectLabel, new CellConstraints(
						"1, 3, 1, 1, default, default"));
				ComboBoxModel javaSelectModel = new DefaultComboBoxModel(
						JavaVersion.ALL);
				{
					javaVersionSelect = new JComboBox();
					javaVersionSelect.setModel(javaSelectModel);
					javaVersionSelect.setSelectedItem(wizardState.getJavaVersion());
					javaVersionSelect.addActionListener(this);
					settingPanel.add(javaVersionSelect, new CellConstraints(
							"3, 3, 1, 1, default, default"));
				}
			}

			{
				// Operating System
				JLabel osLabel = new JLabel();
				osLabel.setText("Operating System:");
				settingPanel.add(osLabel, new CellConstraints("1, 5, 1, 1,"
						+ " default, default"));
				ComboBoxModel osSelectModel = new DefaultComboBoxModel(
						OperatingSystem.ALL);
				{
					operatingSystemSelect = new JComboBox();
					operatingSystemSelect.setModel(osSelectModel);
					operatingSystemSelect.setSelectedItem(wizardState.getOperatingSystem());
					operatingSystemSelect.addActionListener(this);
					settingPanel.add(operatingSystemSelect, new CellConstraints(
							"3, 5, 1, 1, default, default"));
				}
			}

			{
				// Application Container
				JLabel containerLabel = new JLabel();
				containerLabel.setText("Server:");
				settingPanel.add(containerLabel, new CellConstraints(
						"1, 7, 1, 1, default, default"));

				// The initial server list comes from the state at construction, for its Java
				// version at that moment.
				serverSelectModel = new DefaultComboBoxModel(wizardState.getServersAvailable());
				{
					serverSelect = new JComboBox();
					serverSelect.setModel(serverSelectModel);
					serverSelect.setSelectedItem(wizardState.getServer());
					serverSelect.addActionListener(this);
					serverSelect.setMaximumRowCount(15);
					settingPanel.add(serverSelect, new CellConstraints(
							"3, 7, 1, 1, default, default"));
				}
			}
		}
		{
			JScrollPane jScrollPane1 = new JScrollPane();
			this.add(jScrollPane1, new CellConstraints(
					"2, 6, 3, 1, default, default"));
			{
				// Replaces variables in the loaded pages with real values
				content = new JEditorPane() {
					private static final long serialVersionUID = 1L;

					@Override
					protected InputStream getStream(URL urlObj)
							throws IOException {
						// Wraps the stream that setPage reads, so the HTML parser sees
						// VariableUtil's output rather than the raw resource.
						return VariableUtil.parseText(super.getStream(urlObj));
					}
				};

				jScrollPane1.setViewportView(content);
				content.setContentType("text/html; charset=UTF-8");
				content.setEditable(false);

				content.addHyperlinkListener(HyperlinkHandler.getInstance());
				content.addMouseListener(new PopupListener());
			}
		}

		this.setSize(500, 500);
		// All components exist before the first load and before the listener is registered. The
		// listener's methods call setSelectedItem on the combo boxes and would fail on null
		// fields.
		updateContent();
		wizardStateListener.ideChanged(wizardState.getIDE());

		wizardState.addListener(wizardStateListener);
	}

	/**
	 * Each callback first moves the matching box to the new value and then reloads. For a Java
	 * version change, the server list is rebuilt before the reload. ideChanged does nothing here.
	 */
	private final WizardStateListener wizardStateListener 
		   = new WizardStateAdapter() {
		@Override
		public void ideChanged(Item ide) {
		}

		@Override
		public void javaVersionChanged(Item javaVersion) {
			javaVersionSelect.setSelectedItem(javaVersion);
			updateServerSelect();
			updateContent();
		}

		@Override
		public void operatingSystemChanged(Item operatingSystem) {
			operatingSystemSelect.setSelectedItem(operatingSystem);
			updateContent();
		}

		@Override
		public void serverChanged(Item server) {
			serverSelect.setSelectedItem(server);
			updateContent();
		}
	};

	/**
	 * setSelectedItem and model changes fire new action events on these boxes. If the state calls
	 * this panel's listener during a handler, those nested events arrive while acting is true and
	 * return at once, which stops a write-back loop. The finally block clears the flag even when a
	 * handler throws.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		if (acting) {
			return;
		}

		acting = true;
		try {
			Object source = e.getSource();

			if (javaVersionSelect.equals(source)) {
				onJavaVersionSelect();
			} else if (operatingSystemSelect.equals(source)) {
				onOperatingSystemSelect();
			} else if (serverSelect.equals(source)) {
				onServerSelect();
			}
		} finally {
			acting = false;
		}
	}

	private void onJavaVersionSelect() {
		// Captured before setJavaVersion, because the server list is searched for this value after
		// the version changes.
		Item oldServer = wizardState.getServer();

		// change java version
		Item javaVersion = (Item) javaVersionSelect.getSelectedItem();
		wizardState.setJavaVersion(javaVersion);

		// change server selection
		int index = serverSelectModel.getIndexOf(oldServer);
		if (index != -1) {
			// reselect the old server in the new list
			serverSelect.setSelectedIndex(index);
		} else {
			// reset old server coz changed version cannot process old one
			Item server = (Item) serverSelectModel.getElementAt(0);
			wizardState.setServer(server);
		}
	}

	private void onOperatingSystemSelect() {
		Item operatingSystem = (Item) operatingSystemSelect.getSelectedItem();
		wizardState.setOperatingSystem(operatingSystem);
	}

	private void onServerSelect() {
		Item server = (Item) serverSelect.getSelectedItem();
		// The selection can be null while the model is emptied in updateServerSelect, and a null
		// is never written to the state.
		if (server != null) {
			wizardState.setServer(server);
		}
	}

	private void updateServerSelect() {
		// Java version has changed.
		// Update servers selection.
		serverSelectModel.removeAllElements();

		Item[] servers = wizardState.getServersAvailable();
		for (int i = 0; i < servers.length; i++) {
			serverSelectModel.addElement(servers[i]);
		}
	}

	/**
	 * Looks for JavaId/ServerId/OsId.html relative to this class's package, so ids J, S and O give
	 * J/S/O.html. If that is absent it tries J/S/index.html, and if that is also absent it shows a
	 * heading naming all three items. The items are read from the state, not from the combo boxes.
	 */
	private void updateContent() {
	  String slash = "/";
		// drop the cached stream so the page gets reloaded
		content.getDocument().putProperty("stream", null);

		Item javaVersion = wizardState.getJavaVersion();
		Item operatingSystem = wizardState.getOperatingSystem();
		Item server = wizardState.getServer();

		String name = 
		    javaVersion.getId() + slash 
		    + server.getId() + slash 
		    + operatingSystem.getId() + ".html";
		URL url = getClass().getResource(name);
		
		if (url == null) {
	      // Some of the files were not found, try to look for fallback page (index.html).
		  name = 
		        javaVersion.getId() + slash
			    + server.getId() + slash 
			    + "index.html";
		  url = getClass().getResource(name);
		}

		if (url != null) {
		  if (log.isDebugEnabled()) {
				log.debug("URL: " + url);
		  }
			try {
				content.setPage(url);
			} catch (IOException e) {
				// A failed load is reported, and the caret reset below still runs.
				ErrorUtil.showError(this, e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.error("Resource not found: " + name);
			}
			
			content.setText("<h2>" 
					+ javaVersion + " " + operatingSystem + " "
					+ server + " guide unavailable</h2>");
		}

		content.setCaretPosition(0); // scroll to the top
	}

}
