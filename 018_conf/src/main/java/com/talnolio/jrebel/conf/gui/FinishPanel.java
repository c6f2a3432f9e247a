/*
 * Builds the wizard's closing screen: a heading in the top row and an image centred in the growing
 * row below it. The constructor does all the work, so the panel is complete once created.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Final screen of the wizard.
 * 
 */
public class FinishPanel extends JPanel {

	/** Logger instance. */
	private static final Log log = LogFactory.getLog(FinishPanel.class);

	private static final long serialVersionUID = 1L;

	public FinishPanel() {
		initGUI();
	}

	/** GUI initializer method. */
	private void initGUI() {
		FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu", "2dlu, pref, 5dlu, default:grow");
		setLayout(thisLayout);
		{
			JLabel title = new JLabel();
			title.setText("<html><h2>You are done now! Happy coding :)</h2></html>");
			add(title, new CellConstraints("2, 2, 1, 1, default, default"));
		}
		{
			JLabel image = new JLabel();
			// The resource name is resolved relative to this class's package, so the image must
			// sit beside the class on the classpath.
			image.setIcon(new ImageIcon(getClass().getResource("zt-team-crete.jpg")));
			add(image, new CellConstraints("2, 4, 1, 1, center, center"));
		}
	}
}
