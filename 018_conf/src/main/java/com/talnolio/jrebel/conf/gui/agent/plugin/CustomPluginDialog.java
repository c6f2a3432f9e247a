/*
 * Modal dialog that edits the list of custom plugin files held by a PluginConfig. The list is
 * loaded from the config when the dialog is built, with each file made canonical. It is edited in
 * place through Add, Change and Remove, and written back to the config only when OK is pressed;
 * Cancel or Escape discard the edits. Files that are added or changed must pass
 * PluginUtil.isJRebelPlugin and are made canonical first, so the equals-based lookup in the list
 * model catches duplicates. The Change and Remove buttons are enabled or disabled to follow the
 * list selection.
 */
package com.talnolio.jrebel.conf.gui.agent.plugin;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own listener for button actions, list selection, key presses and mouse clicks; the
 * action handler tells sources apart by comparing them against the button fields.
 */
public class CustomPluginDialog extends JDialog implements ActionListener, ListSelectionListener, KeyListener, MouseListener {

  private static final long serialVersionUID = 1L;
  private final PluginConfig config;
  private JList list;
  /**
   * A DefaultComboBoxModel is used as the list model because it offers getIndexOf, which the add
   * and change paths use to find an equal File already in the list.
   */
  private DefaultComboBoxModel listModel;
  private JButton addButton;
  private JButton editButton;
  private JButton removeButton;
  private JButton okButton;
  private JButton cancelButton;

  /**
   * Builds and shows the dialog; because the dialog is modal and made visible in its constructor,
   * this returns only after it is closed. A Dialog owner takes the first constructor, and anything
   * else, null included, is cast to Frame.
   */
  public static void openDialog(Window owner, PluginConfig config) {
    if (owner instanceof Dialog) {
      new CustomPluginDialog((Dialog) owner, config);
    } else {
      new CustomPluginDialog((Frame) owner, config);
    }
  }

  /**
   * Both constructors differ only in owner type. The order of initGUI, setModal, then setVisible
   * matters: setVisible on a modal dialog blocks until the dialog is closed, so the contents must
   * already be built.
   */
  private CustomPluginDialog(Dialog owner, PluginConfig config) {
    super(owner);
    this.config = config;
    initGUI();
    setModal(true);
    // Passing null centres the dialog on the screen rather than over the owner.
    setLocationRelativeTo(null);
    setVisible(true);
  }

  private CustomPluginDialog(Frame owner, PluginConfig config) {
    super(owner);
    this.config = config;
    initGUI();
    setModal(true);
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Puts a label across the top, the scrolling list with a button column to its right, and
   * OK/Cancel aligned right at the bottom; the list's grow column and row take any extra space.
   * Ends by loading the config's plugins and setting button states for the empty selection.
   */
  private void initGUI() {
    setTitle("Custom Plugins");
    FormLayout thisLayout = new FormLayout(
        "5dlu, fill:default:grow, 5dlu, pref, 5dlu",
        "5dlu, pref, 5dlu, fill:default:grow, 5dlu, pref, 5dlu");
    getContentPane().setLayout(thisLayout);
    {
      JLabel label = new JLabel();
      label.setText("Enabled custom plugins:");
      getContentPane().add(label, new CellConstraints("2, 2, 3, 1, default, default"));
      {
        JScrollPane scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, new CellConstraints("2, 4, 1, 1, default, default"));
        {
          listModel = new DefaultComboBoxModel();
          list = new JList();
          scrollPane.setViewportView(list);
          list.setModel(listModel);
          list.getSelectionModel().addListSelectionListener(this);
          list.addKeyListener(this);
          list.addMouseListener(this);
        }
      }
      {
        JPanel buttonPanel = new JPanel();
        FormLayout buttonPanelLayout = new FormLayout(
            "pref",
            "pref, 5dlu, pref, 5dlu, pref");
        buttonPanel.setLayout(buttonPanelLayout);
        getContentPane().add(buttonPanel, new CellConstraints("4, 4, 1, 1, default, default"));
        {
          addButton = new JButton();
          addButton.setText("Add...");
          addButton.addActionListener(this);
          addButton.addKeyListener(this);
          buttonPanel.add(addButton, new CellConstraints("1, 1, 1, 1, default, default"));
        }
        {
          editButton = new JButton();
          editButton.setText("Change...");
          editButton.addActionListener(this);
          editButton.addKeyListener(this);
          buttonPanel.add(editButton, new CellConstraints("1, 3, 1, 1, default, default"));
        }
        {
          removeButton = new JButton();
          removeButton.setText("Remove");
          removeButton.addActionListener(this);
          removeButton.addKeyListener(this);
          buttonPanel.add(removeButton, new CellConstraints("1, 5, 1, 1, default, default"));
        }
      }
      {
        JPanel bottomPanel = new JPanel();
        FormLayout bottomPanelLayout = new FormLayout(
            "pref, 5dlu, pref",
            "pref");
        // The column group gives OK and Cancel the same width.
        bottomPanelLayout.setColumnGroups(new int[][] { { 1, 3 } });
        bottomPanel.setLayout(bottomPanelLayout);
        getContentPane().add(bottomPanel, new CellConstraints("2, 6, 3, 1, right, default"));
        {
          okButton = new JButton();
          okButton.setText("OK");
          okButton.addActionListener(this);
          okButton.addKeyListener(this);
          bottomPanel.add(okButton, new CellConstraints("1, 1, 1, 1, default, default"));
        }
        {
          cancelButton = new JButton();
          cancelButton.setText("Cancel");
          cancelButton.addActionListener(this);
          cancelButton.addKeyListener(this);
          bottomPanel.add(cancelButton, new CellConstraints("3, 1, 1, 1, default, default"));
        }
      }
    }
    setSize(600, 300);
    fill();
    // Nothing is selected yet, so this disables Change and Remove.
    selectionChanged();
  }

  /**
   * A null array from the config means no custom plugins and leaves the list empty; entries are
   * made canonical so later equality checks against chosen files match.
   */
  private void fill() {
    File[] plugins = config.getCustomPlugins();
    if (plugins != null) {
      for (int i = 0; i < plugins.length; i++) {
        listModel.addElement(toCanonicalFile(plugins[i]));
      }
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    selectionChanged();
  }

  /**
   * Change needs exactly one selected entry and Remove needs at least one; for example, two
   * selected rows leave Change disabled and Remove enabled.
   */
  private void selectionChanged() {
    int count = list.getSelectedIndices().length;
    editButton.setEnabled(count == 1);
    removeButton.setEnabled(count > 0);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (addButton.equals(source)) {
      onAdd();
    } else if (editButton.equals(source)) {
      onEdit();
    } else if (removeButton.equals(source)) {
      onRemove();
    } else if (okButton.equals(source)) {
      close(true);
    } else if (cancelButton.equals(source)) {
      close(false);
    }
  }

  /**
   * Asks for a file, starting in the install directory and limited to the plugin filter. A file
   * that fails validation is dropped after its error is shown. A file already in the list is only
   * selected, while a new one is appended and scrolled into view.
   */
  private void onAdd() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Choose custom plugin file");
    fc.setCurrentDirectory(RebelUtil.getInstallDir());
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setFileFilter(JRebelPluginFilter.getInstance());
    if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(SwingUtil.getWindowForComponent(this))) {
      File file = toCanonicalFile(fc.getSelectedFile());
      // getSelectedFile may return null, and toCanonicalFile passes null through, so nothing is
      // added in that case.
      if (file != null) {
        if (!validate(file, "New Custom Plugin")) {
          return;
        }
        int index = listModel.getIndexOf(file);
        if (index == -1) {
          listModel.addElement(file);
          list.setSelectedValue(file, true);
        } else {
          list.setSelectedIndex(index);
        }
      }
    }
  }

  /**
   * Replaces the single selected entry with a newly chosen file, opening the chooser on the
   * current one. Choosing the same file leaves the list untouched. A new file takes the old
   * entry's position; a file already elsewhere in the list makes the old entry go away and selects
   * the existing one instead of adding a copy.
   */
  private void onEdit() {
    int index = list.getSelectedIndex();
    if (index != -1) {
      File file = (File) listModel.getElementAt(index);
      JFileChooser fc = new JFileChooser();
      fc.setDialogTitle("Choose custom plugin file");
      fc.setCurrentDirectory(RebelUtil.getInstallDir());
      fc.setSelectedFile(file);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setFileFilter(JRebelPluginFilter.getInstance());
      if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(SwingUtil.getWindowForComponent(this))) {
        file = toCanonicalFile(fc.getSelectedFile());
        if (file != null) {
          if (!validate(file, "Change Custom Plugin")) {
            return;
          }
          int exitingIndex = listModel.getIndexOf(file);
          if (exitingIndex == index) {
            return;
          }
          // For example, with entries A, B, C, changing A (index 0) to C (found at index 2)
          // removes A, and C is then selected at index 1.
          listModel.removeElementAt(index);
          if (exitingIndex == -1) {
            listModel.insertElementAt(file, index);
          } else {
            // entries after the removed one have moved up by one
            list.setSelectedIndex(exitingIndex > index ? exitingIndex - 1 : exitingIndex);
          }
        }
      }
    }
  }

  /**
   * Removes by value from a snapshot of the selection, so earlier removals do not shift the
   * positions still to be processed; removeElement drops the first entry equal to each value.
   */
  private void onRemove() {
    Object[] values = list.getSelectedValues();
    for (int i = 0; i < values.length; i++) {
      listModel.removeElement(values[i]);
    }
  }

  /**
   * Returns true only when PluginUtil accepts the file. A rejection shows an error box using the
   * caller's title, and any exception from the check is shown through ErrorUtil; both return
   * false, so the caller leaves the list unchanged.
   */
  private boolean validate(File file, String title) {
    try {
      boolean valid = PluginUtil.isJRebelPlugin(file);
      if (valid) {
        return true;
      }
      JOptionPane.showMessageDialog(this, "File '" + file + "' is not a valid JRebel plugin.", title, JOptionPane.ERROR_MESSAGE);
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
    return false;
  }

  /**
   * On save, copies the model in order into an array and stores it in the config, storing null
   * when the list is empty, which matches fill treating null as no plugins. Without save the
   * config is not touched. The dialog is hidden and disposed in both cases, which releases the
   * blocked setVisible call in the constructor.
   */
  private void close(boolean save) {
    if (save) {
      List plugins = new ArrayList();
      for (int i = 0; i < listModel.getSize(); i++) {
        plugins.add(listModel.getElementAt(i));
      }
      File[] array;
      if (plugins.isEmpty()) {
        array = null;
      } else {
        array = (File[]) plugins.toArray(new File[plugins.size()]);
      }
      config.setCustomPlugins(array);
    }
    setVisible(false);
    dispose();
  }

  /**
   * Escape closes without saving, but only while the list or one of the buttons has focus, since
   * those are the components this listener is added to.
   */
  public void keyPressed(KeyEvent e) {
    if (KeyEvent.VK_ESCAPE == e.getKeyCode()) {
      close(false);
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  /**
   * The canonical form lets equal files compare equal in the model. If making the file canonical
   * fails, the file is kept as given, and null stays null.
   */
  private static File toCanonicalFile(File file) {
    if (file != null) {
      try {
        file = file.getCanonicalFile();
      } catch (IOException e) {
      }
    }
    return file;
  }

  /**
   * A double-click starts the same change flow as the Change button, but only when exactly one
   * entry is selected.
   */
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2 && list.getSelectedIndices().length == 1) {
      onEdit();
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

}
