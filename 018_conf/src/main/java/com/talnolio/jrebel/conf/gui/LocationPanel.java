/*
 * Shows the wizard's step titles as a selectable list and keeps the selection in step with the
 * navigation context in both directions. Clicking a title asks the context to go there, and if the
 * context refuses, the selection snaps back to the current step. When the context moves for any
 * other reason, navigated() moves the selection to the new index.
 */
package com.talnolio.jrebel.conf.gui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard location panel.
 * 
 */
public class LocationPanel extends JPanel implements ListSelectionListener, NavigationContext.NavigationListener {

	/** Logger instance. */
	private static final Log log = LogFactory.getLog(LocationPanel.class);

	private static final long serialVersionUID = 1L;

	private final NavigationContext navigationContext;

	/** Wizard location list. */
	private JList list;

	public LocationPanel(NavigationContext navigationContext) {
		this.navigationContext = navigationContext;

		initGUI();
	}

	/** GUI initializer method. */
	@SuppressWarnings("unchecked")
	private void initGUI() {
		DefaultComboBoxModel listModel = new DefaultComboBoxModel();
		for(int i = 0; i < navigationContext.count(); i++) {
			String step = navigationContext.getTitle(i);
			listModel.addElement("<html><h3>"+step+"</h3></html>");
		}

		list = new JList();
		list.setModel(listModel);
		list.setBorder(BorderFactory.createEmptyBorder());
		list.getSelectionModel().addListSelectionListener(this);
		add(list);

		setBorder(BorderFactory.createLineBorder(Color.black));
		setBackground(list.getBackground());

		// Selects the starting step before registering, so the list is correct before any
		// navigation happens.
		navigated();
		navigationContext.addNavigationListener(this);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate events while the user is still dragging the selection; only the
		// final event leads to navigation.
		if (e.getValueIsAdjusting()) {
			return;
		}
		int selectedIndex = list.getSelectedIndex();
		// A negative index means nothing is selected; both that case and a vetoed go() restore the
		// context's current index.
		if (selectedIndex < 0 || !navigationContext.go(selectedIndex)) {
			list.setSelectedIndex(navigationContext.getCurrentIndex());
		}
	}

	@Override
	public boolean veto() {
		return false;
	}

	@Override
	public void navigated() {
		list.setSelectedIndex(navigationContext.getCurrentIndex());
	}

}
