/*
 * Shows an IDE-specific server setup page under a Server Configuration Guide heading, with a
 * button that leaves IDE mode. updateContent runs once during construction and again on each
 * ideChanged event from the shared WizardState. It loads a bundled page only when the state says
 * starting the server from the IDE is supported. The button's action writes startServerFromIDE as
 * false into that state and does nothing else here.
 */
package com.talnolio.jrebel.conf.gui.container;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows IDE specific server configuration instructions.
 */
public class ServerIDEPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final static Log log = LogFactory.getLog(ServerIDEPanel.class); 
	
	private final WizardState wizardState;
	
	private JLabel title;
	private JEditorPane content;
	private JButton switchToManualButton;
	
	public ServerIDEPanel(WizardState wizardState) {
		this.wizardState = wizardState;
		initGUI();
	}
	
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
			switchToManualButton = new JButton();
			// The HTML non-breaking spaces pad the label, so the button is wider than its words.
			switchToManualButton.setText("<html>&nbsp;&nbsp;Configure manually...&nbsp;&nbsp;</html>");
			switchToManualButton.addActionListener(this);
			// The button sits in column 4 of the title row, to the right of the title.
			this.add(switchToManualButton, new CellConstraints("4, 2, 1, 1, default, default"));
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
		
		updateContent();
		// Registered after the first load, once the title and content fields exist for
		// updateContent to use.
		wizardState.addListener(wizardStateListener);	
	}

	private final WizardStateListener wizardStateListener 
		= new WizardStateAdapter() {
		@Override
		public void ideChanged(Item ide) {
			updateContent();
		}
	};

	/**
	 * The page name is the IDE id followed by /index.html, resolved against this class's package,
	 * so an id X gives X/index.html. When IDE start is not supported, url stays null and the same
	 * fallback text is shown as for a missing resource. The title always uses the IDE label, even
	 * in the fallback case.
	 */
	private void updateContent() {
		// drop the cached stream so the page gets reloaded
		content.getDocument().putProperty("stream", null);
		Item ide = wizardState.getIDE();

		URL url = null;
		if (wizardState.isStartContainerFromIDESupported()) {
			url = getClass().getResource(ide.getId() + "/index.html");
		}
		
		if (url != null) {
			log.debug("New URL: " + url);

			try {
				content.setPage(url);
			} catch (IOException e) {
				ErrorUtil.showError(this, e);
			}
		} else {
			content.setText("<h2>" + ide + " guide unavailable</h2>");
		}
		
		content.setCaretPosition(0); // scroll to the top
		
		// switch to primary title in container panel
		setTitle(ide.getLabel());
	}
	
	private void setTitle(String subtitle) {
		title.setText("<html>" +
				"<h2>Server Configuration Guide: " + subtitle + "</h2>" +
				"</html>");
	}

	/**
	 * Switch mode button.
	 */
	public void actionPerformed(ActionEvent e) {
		// switch to manual configuration
		wizardState.setStartServerFromIDE(false);
	}

}
