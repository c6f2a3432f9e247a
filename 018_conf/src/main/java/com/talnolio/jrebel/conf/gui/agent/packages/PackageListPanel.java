/*
 * A Swing panel that edits one package list held in a shared PackageConfig, with the set constant
 * choosing the exact, included or excluded list. The list model is loaded from the config at
 * construction. It is reloaded whenever the config reports a change to that same set. Add, Edit
 * and Remove change the model first, and then save writes the whole model back to the config. The
 * acting flag is raised during save so the config's change callback does not rebuild the model the
 * panel is in the middle of writing. Edit and Remove are enabled from the selection count together
 * with the panel's own enabled state.
 */
package com.talnolio.jrebel.conf.gui.agent.packages;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.PackageConfig;
import com.talnolio.jrebel.conf.bus.agent.PackageConfigListener;
import com.talnolio.jrebel.conf.util.PackageUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel with buttons to manage package list. It is used to manage 
 * exact packages to scan, included and excluded packages sets. 
 * 
 */
public class PackageListPanel extends JPanel implements ActionListener, ListSelectionListener, PackageConfigListener, MouseListener {

  private static final long serialVersionUID = 1L;

  /** Exact packages set. */
  public static final int EXACT = 0;

  /** Included packages set. */
  public static final int INCLUDED = 1;

  /** Excluded packages set. */
  public static final int EXCLUDED = 2;

  /** Shared configuration. */
  private final PackageConfig config;

  /** Type of set edited by this panel. */
  private final int set;

  /** Package list. */
  private JList list;

  /** Model for package list. */
  private DefaultComboBoxModel listModel;

  /** "Add..." button. */
  private JButton addButton;

  /** "Edit..." button. */
  private JButton editButton;

  /** "Remove" button. */
  private JButton removeButton;

  /** Flag to prevent cycles. */
  private boolean acting = false;

  /**
   * Construct a panel for the given packages set.
   * 
   * @param config shared configuration
   * @param set packages set to edit
   */
  public PackageListPanel(final PackageConfig config, final int set) {
    // Both fields must be assigned before initGUI, which reads set to pick the title and config to
    // load the packages.
    this.config = config;
    this.set = set;
    this.initGUI();
  }

  /**
   * Initialize user interface.
   */
  private void initGUI() {
    // Any set value other than INCLUDED or EXCLUDED, EXACT included, gets the plain "Packages:"
    // title; the switches in getPackages and setPackages use the same fallback.
    String text;
    switch (this.set) {
      case INCLUDED:
        text = "Included packages:";
        break;
      case EXCLUDED:
        text = "Excluded packages:";
        break;
      default:
        text = "Packages:";
    }
    this.setBorder(BorderFactory.createTitledBorder(text));

    // The columns are a margin, the growing list, a gap, the button column and a margin; the
    // single content row grows so the list fills the height.
    FormLayout thisLayout = new FormLayout("2dlu, fill:default:grow, 5dlu, pref, 2dlu",
      "0dlu, fill:default:grow, 2dlu");
    this.setLayout(thisLayout);

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
    this.add(scrollPane, new CellConstraints("2, 2, 1, 1, default, default"));

    // getPackages never returns null, so a config without packages gives an empty list rather than
    // a failing model constructor.
    this.listModel = new DefaultComboBoxModel(this.getPackages());
    this.list = new JList();
    this.list.setModel(this.listModel);
    // Selection events keep the Edit and Remove buttons in step with the number of selected rows.
    this.list.getSelectionModel().addListSelectionListener(this);
    // Listens for mouse clicks so a double-click can open the edit dialog.
    this.list.addMouseListener(this);
    scrollPane.setViewportView(this.list);

    JPanel buttonPanel = new JPanel();
    FormLayout buttonPanelLayout = new FormLayout("pref", "pref, 1dlu, pref, 1dlu, pref");
    buttonPanel.setLayout(buttonPanelLayout);
    this.add(buttonPanel, new CellConstraints("4, 2, 1, 1, default, default"));

    this.addButton = new JButton();
    this.addButton.setText("Add...");
    this.addButton.addActionListener(this);
    buttonPanel.add(this.addButton, new CellConstraints("1, 1, 1, 1, default, default"));

    this.editButton = new JButton();
    this.editButton.setText("Edit...");
    this.editButton.addActionListener(this);
    buttonPanel.add(this.editButton, new CellConstraints("1, 3, 1, 1, default, default"));

    this.removeButton = new JButton();
    this.removeButton.setText("Remove");
    this.removeButton.addActionListener(this);
    buttonPanel.add(this.removeButton, new CellConstraints("1, 5, 1, 1, default, default"));

    // Nothing is selected yet, so this starts Edit and Remove disabled.
    this.selectionChanged();
    // Registration comes last because the config callbacks call refill, which needs listModel to
    // exist.
    this.config.addListener(this);
  }

  /**
   * {@inheritDoc}
   * 
   * @see Component#addKeyListener(KeyListener)
   */
  @Override
  public synchronized void addKeyListener(KeyListener l) {
    // Forwarding lets the listener receive keys while the list or a button has focus, not only the
    // panel itself.
    super.addKeyListener(l);
    this.list.addKeyListener(l);
    this.addButton.addKeyListener(l);
    this.editButton.addKeyListener(l);
    this.removeButton.addKeyListener(l);
  }

  /**
   * Fill package list in the GUI.
   */
  private synchronized void refill() {
    // acting is true only while save is writing to the config, so the change notification for that
    // write does not clear the model and re-add the values it already holds.
    if (this.acting) {
      return;
    }
    // The rebuild is total: the model ends up with the config's list in its stored order, and the
    // current selection is not kept.
    this.listModel.removeAllElements();
    String[] packages = this.getPackages();
    for (int i = 0; i < packages.length; i++) {
      this.listModel.addElement(packages[i]);
    }
  }

  /**
   * Save package list of the GUI.
   */
  private synchronized void save() {
    // Copies the model into an array in display order, which becomes the stored order.
    String[] packages = new String[this.listModel.getSize()];
    for (int i = 0; i < packages.length; i++) {
      packages[i] = (String) this.listModel.getElementAt(i);
    }
    // The finally block resets acting even if the setter throws; otherwise later config changes
    // would never refill the list.
    this.acting = true;
    try {
      this.setPackages(packages);
    } finally {
      this.acting = false;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see Component#setEnabled(boolean)
   */
  @Override
  public void setEnabled(final boolean enabled) {
    // Edit and Remove are not set here directly, because selectionChanged combines the enabled
    // flag with the selection count.
    super.setEnabled(enabled);
    this.list.setEnabled(enabled);
    this.addButton.setEnabled(enabled);
    this.selectionChanged();
  }

  /**
   * Get corresponding packages from config.
   * 
   * @return packages
   */
  private String[] getPackages() {
    String[] result;
    switch (this.set) {
      case INCLUDED:
        result = this.config.getIncludedPackages();
        break;
      case EXCLUDED:
        result = this.config.getExcludedPackages();
        break;
      default:
        result = this.config.getExactPackages();
    }
    // A null list from the config is treated as empty, so refill and the model constructor can
    // iterate it.
    if (result == null) {
      result = new String[0];
    }
    return result;
  }

  /**
   * Set packages to corresponding config.
   * 
   * @param packages packages
   */
  private void setPackages(String[] packages) {
    // This mirrors getPackages: a zero-length list is stored as null, so removing the last package
    // writes null to the config.
    if (packages != null && packages.length == 0) {
      packages = null;
    }
    switch (this.set) {
      case INCLUDED:
        this.config.setIncludedPackages(packages);
        break;
      case EXCLUDED:
        this.config.setExcludedPackages(packages);
        break;
      default:
        this.config.setExactPackages(packages);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see ListSelectionListener#valueChanged(ListSelectionEvent)
   */
  public void valueChanged(final ListSelectionEvent e) {
    this.selectionChanged();
  }

  /**
   * Editor GUI logic for the case when selection has been changed.
   */
  private void selectionChanged() {
    // Example: with the panel enabled and two rows selected, count is 2, so Edit is disabled (it
    // needs exactly one row) and Remove is enabled.
    boolean enabled = this.isEnabled();
    int count = this.list.getSelectedIndices().length;
    this.editButton.setEnabled(enabled && count == 1);
    this.removeButton.setEnabled(enabled && count > 0);
  }

  /**
   * {@inheritDoc}
   * 
   * @see ActionListener#actionPerformed(ActionEvent)
   */
  public synchronized void actionPerformed(final ActionEvent e) {
    Object source = e.getSource();
    if (this.addButton.equals(source)) {
      this.onAdd();
    } else if (this.editButton.equals(source)) {
      this.onEdit();
    } else if (this.removeButton.equals(source)) {
      this.onRemove();
    }
  }

  /**
   * Handle button "Add...".
   */
  private void onAdd() {
    // The dialog returns null when cancelled, and in that case nothing changes.
    String value = JOptionPane.showInputDialog(this, "Please enter new package (e.g. org.sample):", "New Package",
      JOptionPane.PLAIN_MESSAGE);
    if (value == null) {
      return;
    }

    // Fix and validate package name
    value = PackageUtil.fixPackageName(value);
    // Input that becomes empty after fixPackageName is dropped without an error message.
    if ("".equals(value)) {
      return;
    }
    String error = this.validateAndGetPackageError(value);
    if (error != null) {
      JOptionPane.showMessageDialog(this, "Invalid package name. " + error, "New Package", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Duplicates are never added; the existing entry is selected instead, and save still runs.
    int index = this.listModel.getIndexOf(value);
    if (index == -1) {
      this.listModel.addElement(value);
      // The true argument scrolls the list so the new entry is visible.
      this.list.setSelectedValue(value, true);
    } else {
      this.list.setSelectedIndex(index);
    }
    this.save();
  }

  /**
   * Handle button "Edit...".
   */
  private void onEdit() {
    // getSelectedIndex gives the first selected row, or -1 if none is selected.
    int index = this.list.getSelectedIndex();
    if (index == -1) {
      return;
    }

    String value = (String) this.listModel.getElementAt(index);
    // Passing the current name as the initial value pre-fills the dialog with it.
    value = (String) JOptionPane.showInputDialog(this, "Please enter package (e.g. org.sample):",
      "Edit Package", JOptionPane.PLAIN_MESSAGE, null, null, value);
    if (value == null) {
      return;
    }

    // Fix and validate newly entered package name
    value = PackageUtil.fixPackageName(value);
    if ("".equals(value)) {
      // Clearing the name deletes the entry; onRemove acts on the current selection, which is the
      // row being edited.
      this.onRemove();
      return;
    }
    String error = this.validateAndGetPackageError(value);
    if (error != null) {
      JOptionPane.showMessageDialog(this, "Invalid package name. " + error, "Edit Package",
        JOptionPane.ERROR_MESSAGE);
      return;
    }

    int exitingIndex = this.listModel.getIndexOf(value);
    // An unchanged name is found at its own index, so there is nothing to change or save.
    if (exitingIndex == index) {
      return;
    }
    // Example: in [a, b, c], editing a (index 0) into c (index 2) removes a to give [b, c], then
    // selects index 2 - 1 = 1, which is c.
    this.listModel.removeElementAt(index);
    if (exitingIndex == -1) {
      // A new name takes the old entry's position instead of being appended.
      this.listModel.insertElementAt(value, index);
    } else {
      // Removing the edited entry shifts the later entries down by one
      this.list.setSelectedIndex(exitingIndex > index ? exitingIndex - 1 : exitingIndex);
    }
    this.save();
  }

  /**
   * Handle button "Remove".
   */
  private void onRemove() {
    Object[] values = this.list.getSelectedValues();
    // With one row selected, a neighbouring row is reselected after the delete so the user can
    // keep removing.
    if (values.length == 1) {
      int index = this.list.getSelectedIndex();
      this.listModel.removeElementAt(index);
      // Example: removing c at index 2 from [a, b, c] leaves size 2, so the index drops to 1 and b
      // is selected; removing the only row gives -1, and nothing is selected.
      if (index == this.listModel.getSize()) {
        index--;
      }
      if (index >= 0) {
        this.list.setSelectedIndex(index);
      }
    } else {
      // With several rows selected, each selected value is removed from the model, and no row is
      // reselected afterwards.
      for (int i = 0; i < values.length; i++) {
        this.listModel.removeElement(values[i]);
      }
    }
    this.save();
  }

  /**
   * Validate manually entered package name and return error description.
   * 
   * @param value package name to validate
   * @return error description if manually entered package name is invalid
   */
  private String validateAndGetPackageError(final String value) {
    String error = null;
    // The dot check runs first, and the identifier check only runs when it passes, so at most one
    // message is returned; null means the name is valid.
    if (!PackageUtil.hasValidPackageStartAndEnd(value)) {
      error = "A package name cannot start or end with a dot.";
    } else {
      String name = PackageUtil.getInvalidJavaIdentifierFromPackageName(value);
      if (name != null) {
        error = "'" + name + "' is not a valid Java identifier.";
      }
    }
    return error;
  }

  /**
   * Mode changes only matter to the surrounding panel, so there is nothing to do here.
   */
  public void modeChanged(final int mode) {
  }

  public void exactPackagesChanged(final String[] packages) {
    // Each callback refills only for its own set, and it ignores the passed array because refill
    // reads the config again through getPackages.
    if (EXACT == this.set) {
      this.refill();
    }
  }

  public void includedPackagesChanged(final String[] packages) {
    if (INCLUDED == this.set) {
      this.refill();
    }
  }

  public void excludedPackagesChanged(final String[] packages) {
    if (EXCLUDED == this.set) {
      this.refill();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see MouseListener#mouseClicked(MouseEvent)
   */
  public void mouseClicked(MouseEvent e) {
    // The click count and single selection are checked so a double-click edits exactly the row
    // that was clicked.
    if (e.getClickCount() == 2 && this.list.getSelectedIndices().length == 1) {
      this.onEdit();
    }
  }

  /**
   * The remaining mouse events are not used.
   */
  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

}
