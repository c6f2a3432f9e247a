/*
 * A Swing panel for choosing one of four package modes with radio buttons and editing three
 * package lists, each a PackageListPanel on the same PackageConfig. Clicking a radio button writes
 * mode 0 to 3 into the config. The config's mode notification returns through
 * packageConfigListener, which selects the matching radio button and enables only the lists that
 * apply: the exact list for mode 1, and the included and excluded lists for mode 2. The list
 * panels save their own changes to the config. Switching to mode 3 first asks the user to confirm.
 */
package com.talnolio.jrebel.conf.gui.agent.packages;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.PackageConfig;
import com.talnolio.jrebel.conf.bus.agent.PackageConfigListener;
import com.talnolio.jrebel.conf.bus.agent.impl.PackageConfigAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Packages configuration panel. Consists of other panels:
 * 
 * <pre>
 * |
 * |
 * O Manage only classes loaded from file system  
 * |
 * O Manage classes loaded from file system plus including/excluding packages
 * | Included packages:
 * | +--------------+  +---------------+
 * | |              |  |  Add...       |
 * | +--------------+  | Edit...       |
 * | |              |  | Remove        |
 * | +--------------+  +---------------+
 * | Excluded packages:
 * | +--------------+  +---------------+
 * | |              |  |  Add...       |
 * | +--------------+  | Edit...       |
 * | |              |  | Remove        |
 * | +--------------+  +---------------+
 * | |
 * | |
 * O Manage only classes from the following packages: 
 * +--------------+  +---------------+
 * |              |  |  Add...       |
 * +--------------+  | Edit...       |
 * |              |  | Remove        |
 * +--------------+  +---------------+
 * |            
 * O Manage all JVM classes (very slow)
 * |
 * |
 * </pre>
 * 
 */
public class PackagePanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = 1L;

  /** Shared configuration. */
  private final PackageConfig config;

  /** Default mode radio button. */
  private JRadioButton defaultRadioButton;

  /** Exact packages only radio button. */
  private JRadioButton exactRadioButton;

  /** Standard mode with packages to include or to exclude radio button. */
  private JRadioButton standardRadioButton;

  /** All classes mode radio button. */
  private JRadioButton allRadioButton;

  /** Exact package list panel. */
  private PackageListPanel exactPackages;

  /** Included packages list panel. */
  private PackageListPanel includedPackages;

  /** Excluded packages list panel. */
  private PackageListPanel excludedPackages;

  /**
   * Construct packages configuration panel.
   * 
   * @param config shared configuration
   */
  public PackagePanel(PackageConfig config) {
    // config must be set before initGUI, which builds the list panels from it and reads the
    // current mode.
    this.config = config;
    this.initGUI();
  }

  /**
   * Initialize user interface.
   */
  private void initGUI() {
    // Rows 2, 4, 10 and 14 hold the radio buttons, rows 6, 8 and 12 hold the included, excluded
    // and exact lists, and the other rows are spacing.
    FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu",
      "5dlu, pref, 3dlu, pref, 1dlu, fill:default:grow, 2dlu, fill:default:grow, 3dlu, pref, 1dlu, fill:default:grow, 3dlu, pref, 5dlu");
    // Grouping rows 6, 8 and 12 gives the three growing list rows equal heights.
    thisLayout.setRowGroups(new int[][] { { 6, 8, 12 } });
    this.setLayout(thisLayout);

    this.defaultRadioButton = new JRadioButton();
    this.defaultRadioButton
      .setText("<html>Manage only classes directly loaded from file system (not from JARs)</html>");
    this.defaultRadioButton.addActionListener(this);
    this.add(this.defaultRadioButton, new CellConstraints("2, 2, 1, 1, default, default"));

    this.standardRadioButton = new JRadioButton();
    this.standardRadioButton
      .setText("<html>Manage classes directly loaded from file system plus including/excluding the following packages:</html>");
    this.standardRadioButton.addActionListener(this);
    this.add(this.standardRadioButton, new CellConstraints("2, 4, 1, 1, default, default"));

    // Each list panel registers itself with the config, so it refreshes without help from this
    // class.
    this.includedPackages = new PackageListPanel(this.config, PackageListPanel.INCLUDED);
    this.add(this.includedPackages, new CellConstraints("2, 6, 1, 1, default, default"));

    this.excludedPackages = new PackageListPanel(this.config, PackageListPanel.EXCLUDED);
    this.add(this.excludedPackages, new CellConstraints("2, 8, 1, 1, default, default"));

    this.exactRadioButton = new JRadioButton();
    this.exactRadioButton.setText("<html>Manage only classes from the following packages:</html>");
    this.exactRadioButton.addActionListener(this);
    this.add(this.exactRadioButton, new CellConstraints("2, 10, 1, 1, default, default"));

    this.exactPackages = new PackageListPanel(this.config, PackageListPanel.EXACT);
    this.add(this.exactPackages, new CellConstraints("2, 12, 1, 1, default, default"));

    this.allRadioButton = new JRadioButton();
    this.allRadioButton.setText("<html>Manage all JVM classes (very slow)</html>");
    this.allRadioButton.addActionListener(this);
    this.add(this.allRadioButton, new CellConstraints("2, 14, 1, 1, default, default"));

    // Group radio buttons
    ButtonGroup group = new ButtonGroup();
    // The group keeps at most one radio button selected, so selecting one through setSelected
    // clears the others.
    group.add(this.defaultRadioButton);
    group.add(this.exactRadioButton);
    group.add(this.standardRadioButton);
    group.add(this.allRadioButton);

    // Field initializers run before the constructor body, so packageConfigListener already exists
    // here; calling it directly syncs the radio buttons and enabled lists with the stored mode
    // before any change arrives.
    this.packageConfigListener.modeChanged(this.config.getMode());
    this.config.addListener(this.packageConfigListener);
  }

  /**
   * {@inheritDoc}
   * 
   * @see Component#addKeyListener(KeyListener)
   */
  @Override
  public synchronized void addKeyListener(KeyListener l) {
    // The list panels forward the listener further, to their own list and buttons.
    super.addKeyListener(l);
    this.defaultRadioButton.addKeyListener(l);
    this.exactRadioButton.addKeyListener(l);
    this.standardRadioButton.addKeyListener(l);
    this.allRadioButton.addKeyListener(l);
    this.exactPackages.addKeyListener(l);
    this.includedPackages.addKeyListener(l);
    this.excludedPackages.addKeyListener(l);
  }

  /**
   * {@inheritDoc}
   * 
   * @see ActionListener#actionPerformed(ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // These mode numbers must match the cases in packageConfigListener.modeChanged.
    if (this.defaultRadioButton.equals(source)) {
      this.config.setMode(0);
    } else if (this.exactRadioButton.equals(source)) {
      this.config.setMode(1);
    } else if (this.standardRadioButton.equals(source)) {
      this.config.setMode(2);
    } else if (this.allRadioButton.equals(source)) {
      // If mode 3 is already set, clicking the button again shows no dialog and changes nothing.
      if (3 != this.config.getMode()) {
        // The options array sets the return value: "Yes" is index 0, which equals YES_OPTION. "No"
        // returns 1, and closing the dialog returns CLOSED_OPTION, so both are treated as a
        // refusal.
        int answer = JOptionPane
          .showOptionDialog(
            this,
            "<html>Enabling JRebel to manage all JVM classes could be very slow.<br>Are you sure you want to do this?</html>",
            "Packages", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] {
              "Yes", "No" }, "No");
        if (answer == JOptionPane.YES_OPTION) {
          this.config.setMode(3);
        } else {
          // The group has already moved the selection to the all-classes button, so replaying the
          // stored mode reselects the previous radio button.
          this.packageConfigListener.modeChanged(this.config.getMode());
        }
      }
    }
  }

  /**
   * Extending the adapter means only modeChanged has to be written; the other callbacks come from
   * PackageConfigAdapter.
   */
  private final PackageConfigListener packageConfigListener = new PackageConfigAdapter() {

    @Override
    public void modeChanged(final int mode) {

      // Select radio buttons
      switch (mode) {
        // setSelected does not fire an ActionEvent, so selecting a button here does not call
        // actionPerformed and set the mode again.
        case 0:
          PackagePanel.this.defaultRadioButton.setSelected(true);
          break;
        case 1:
          PackagePanel.this.exactRadioButton.setSelected(true);
          break;
        case 2:
          PackagePanel.this.standardRadioButton.setSelected(true);
          break;
        case 3:
          PackagePanel.this.allRadioButton.setSelected(true);
          break;
        // An unknown mode leaves the radio buttons as they are, but the code below still runs and
        // disables all three lists.
        default:
        // Do nothing
      }

      // Enable package panels
      PackagePanel.this.exactPackages.setEnabled(1 == mode);
      boolean standardMode = 2 == mode;
      PackagePanel.this.includedPackages.setEnabled(standardMode);
      PackagePanel.this.excludedPackages.setEnabled(standardMode);
    }

  };

}
