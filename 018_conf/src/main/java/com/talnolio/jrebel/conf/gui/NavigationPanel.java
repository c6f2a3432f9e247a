/*
 * Bottom button bar of the wizard with help, back, next, finish and cancel buttons. Every button
 * reports to this one action listener, which matches the event source and forwards to the wizard
 * context or to its navigation. As a navigation listener it never vetoes. After each move it
 * re-reads the navigation state to enable back and next and to show or hide help.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.util.desktop.DesktopFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard navigation panel.
 * 
 */
public class NavigationPanel extends JPanel implements ActionListener, NavigationContext.NavigationListener {

	/** Logger instance. */
	private static final Log log = LogFactory.getLog(NavigationPanel.class);

	/**
	 * Help is only available when desktop integration is supported.
	 */
	private static final boolean HELP_ENABLED = DesktopFactory.isEnabled();

	private static final long serialVersionUID = 1L;

	private final WizardContext context;

	/** Navigation panel buttons. */
	private JButton helpButton;
	private JButton backButton;
	private JButton nextButton;
	private JButton finishButton;
	private JButton cancelButton;

	public NavigationPanel(WizardContext context) {
		this.context = context;
		initGUI();
	}

	/** GUI initializer method. */
	private void initGUI() {
		// Columns 5, 7, 9 and 11 hold back, next, finish and cancel. Grouping them gives the four
		// buttons equal width, and the growing column 4 pushes them right, away from help in
		// column 2.
		FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:default:grow, pref, 2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu",
				"5dlu, pref, 5dlu");
		thisLayout.setColumnGroups(new int[][] {{5, 7, 9, 11}});
		setLayout(thisLayout);
		{
			helpButton = new JButton();
			helpButton.setText("<html>&nbsp;&nbsp;&nbsp;See manual...&nbsp;&nbsp;&nbsp;</html>");
			helpButton.addActionListener(this);
			add(helpButton, new CellConstraints("2, 2, 1, 1, default, default"));
		}
		{
			backButton = new JButton();
			backButton.setText("< Back");
			backButton.addActionListener(this);
			add(backButton, new CellConstraints("5, 2, 1, 1, default, default"));
		}
		{
			nextButton = new JButton();
			nextButton.setText("Next >");
			nextButton.addActionListener(this);
			add(nextButton, new CellConstraints("7, 2, 1, 1, default, default"));
		}
		{
			finishButton = new JButton();
			finishButton.setText("Finish");
			finishButton.addActionListener(this);
			add(finishButton, new CellConstraints("9, 2, 1, 1, default, default"));
		}
		{
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(this);
			add(cancelButton, new CellConstraints("11, 2, 1, 1, default, default"));
		}

		// Applies the starting state before registering, so the buttons are correct before the
		// first move.
		navigated();
		context.getNavigation().addNavigationListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// JButton does not override equals, so each branch matches only its own button instance.
		if (helpButton.equals(e.getSource())) {
			context.help();
		} else if (backButton.equals(e.getSource())) {
			context.getNavigation().prev();
		} else if (nextButton.equals(e.getSource())) {
			context.getNavigation().next();
		} else if (finishButton.equals(e.getSource())) {
			context.finsih();
		} else if (cancelButton.equals(e.getSource())) {
			context.cancel();
		}
	}

	@Override
	public boolean veto() {
		return false;
	}

	@Override
	public void navigated() {
		// Help is shown only when desktop support exists and a next page is enabled, so on the
		// last page it is hidden.
		helpButton.setVisible(HELP_ENABLED && context.getNavigation().isNextEnabled());
		backButton.setEnabled(context.getNavigation().isPrevEnabled());
		nextButton.setEnabled(context.getNavigation().isNextEnabled());
	}

}
