/*
 * Shows a bundled HTML configuration guide in a read-only editor pane under a heading, and reloads
 * it when the wizard state reports a change of IDE, Maven use or manual application configuration.
 * The constructor builds the components and calls updateContent once, so the first page appears
 * without waiting for an event. updateContent reads the Maven flag from the shared WizardState and
 * picks one of two pages. actionPerformed flips the manual-configuration flag in that same state,
 * and help opens the application chapter of the manual.
 */
package com.talnolio.jrebel.conf.gui.application;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows the application configuration guide, either for Maven or the manual one.
 */
public class ApplicationPanel extends JPanel implements ActionListener, Helper {
	private static final long serialVersionUID = 1L;

	private final static Log log = LogFactory.getLog(ApplicationPanel.class); 
	
	/**
	 * Shared wizard model: it is read on every refresh and written by actionPerformed, and the
	 * field is never reassigned.
	 */
	private final WizardState wizardState;
	
	private JLabel title;
	private JEditorPane content;
	
	public ApplicationPanel(WizardState wizardState) {
		this.wizardState = wizardState;
		initGUI();
	}
	
	/**
	 * The title takes column 2 of row 2. The scroll pane spans columns 2 to 4 of row 4, the only
	 * growing row.
	 */
	private void initGUI() {
		FormLayout fl = new FormLayout(
				"5dlu, fill:default:grow, 5dlu, pref, 5dlu", 
				"2dlu, pref, 5dlu, fill:default:grow");
		
		this.setLayout(fl);

		{
			title = new JLabel();
			this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));
		}
		{
			JScrollPane jScrollPane1 = new JScrollPane();
			this.add(jScrollPane1, new CellConstraints("2, 4, 3, 1, default, default"));
			{
				content = new JEditorPane();
				jScrollPane1.setViewportView(content);
				content.setContentType("text/html; charset=UTF-8");
				content.setEditable(false);
				
				content.addHyperlinkListener(HyperlinkHandler.getInstance());
				content.addMouseListener(new PopupListener());
			}
		}
		
		// The content pane must exist before this first load, which fills it for the state as it
		// is at construction.
		updateContent();
		wizardState.addListener(wizardStateListener);	
	}

	private final WizardStateListener wizardStateListener 
		= new WizardStateAdapter() {
		@Override
		public void ideChanged(Item ide) {
			updateContent();
		}
		@Override
		public void mavenUsedChanged(boolean mavenUsed) {
			updateContent();
		}
		
		@Override
		public void applicationConfiguredManuallyChanged(boolean enabled) {
			updateContent();
		}
	};

	/**
	 * Only the Maven flag picks the page: true loads maven/index.html with the subtitle Maven, and
	 * false loads index.html under the directory named by IDE.OTHER's id with the subtitle Manual.
	 * The IDE value appears only in the text shown when no resource is found. The names have no
	 * leading slash, so they resolve against this class's package.
	 */
	private void updateContent() {
		// drop the cached stream so the page gets reloaded
		content.getDocument().putProperty("stream", null);
		Item ide = wizardState.getIDE();
		boolean mavenUsed = wizardState.isMavenUsed();

		URL url;
		String subtitle;
		
		if (mavenUsed) {
			url =  getClass().getResource("maven/index.html");
			subtitle = "Maven";
		} else {
			// fallback to manual
			// 'Manual' IDE case
			url = getClass().getResource(IDE.OTHER.getId() + "/index.html");
			subtitle = "Manual";
		}
		
		if (url != null) {
			log.debug("New URL: " + url);

			try {
				content.setPage(url);
			} catch (IOException e) {
				// A load failure is passed to ErrorUtil, and the caret reset and title update
				// below still run.
				ErrorUtil.showError(this, e);
			}
		} else {
			content.setText("<h2>" + ide + " guide unavailable</h2>");
		}
		
		content.setCaretPosition(0); // scroll to the top
		
		// switch to primary title in application panel
		setTitle(subtitle);
	}
	
	private void setTitle(String subtitle) {
		title.setText("<html>" +
				"<h2>Application Configuration Guide: " + subtitle + "</h2>" +
				"</html>");
	}

	/**
	 * Toggles manual application configuration.
	 */
	public void actionPerformed(ActionEvent e) {
		// Reads the current flag and writes back its negation, so false becomes true and true
		// becomes false.
		boolean manualMode = wizardState.isApplicationConfiguredManually();
		manualMode = !manualMode;
		
		wizardState.setApplicationConfiguredManually(manualMode);
	}

	private boolean hasInsturctions() {
		if (wizardState.isMavenUsed()) {
			return true;
		}
		
		Item ide = wizardState.getIDE();
		return IDE.ECLIPSE.equals(ide) || IDE.MYECLIPSE.equals(ide) || IDE.INTELLIJ_8.equals(ide);
	}

	/**
	 * Opens the application part of the manual.
	 */
	public void help() {
		// Any exception from opening the manual is caught, not only I/O errors.
		try {
			DocUtil.openManual("app.html");
		} catch (Exception e) {
			ErrorUtil.showError(this, e);
		}
	}
}
