/*
 * Holds the server guides in a CardLayout, with one card, a ServerManualPanel, added under the
 * Manual name. update picks the IDE card only when the state says starting from the IDE is both
 * supported and switched on, and picks Manual otherwise. The listener calls update on IDE changes
 * and on changes of the start-from-IDE flag. help opens the server chapter of the manual.
 */
package com.talnolio.jrebel.conf.gui.container;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.CardLayout;

import javax.swing.JPanel;

/**
 * Card panel holding the server configuration guides.
 */
public class ServerPanel extends JPanel implements Helper {
  private static final long serialVersionUID = 1L;

  /**
   * Card names are passed to add and to CardLayout.show, which picks a card by this exact string.
   */
  private final static String IDE = "IDE";
  private final static String MANUAL = "Manual";
  
	private final WizardState wizardState;

	private CardLayout cardLayout;

	public ServerPanel(WizardState wizardState) {
		this.wizardState = wizardState;

		this.initGUI();
	}

	private void initGUI() {
		setLayout(cardLayout = new CardLayout());

		add(new ServerManualPanel(wizardState), MANUAL);
	}

	private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
		@Override
		public void ideChanged(Item ide) {
			update();
		}
		
		@Override
		public void startServerFromIDEChanged(boolean startContainerFromIDE) {
			update();
		}
	};

	private void update() {
		cardLayout.show(this, wizardState.isStartContainerFromIDESupported()
			&& wizardState.isStartServerFromIDE() ? IDE : MANUAL);
	}

	/**
	 * Opens the server part of the manual.
	 */
	public void help() {
		try {
			// Any exception from opening the manual is caught and passed to ErrorUtil.
			DocUtil.openManual("server.html");
		} catch (Exception e) {
			ErrorUtil.showError(this, e);
		}
	}
}
