/*
 * Shows a CustomConfig's custom property map in a read-only two-column table with New, Edit and
 * Remove buttons. updateTable rebuilds the rows from the map at start-up and whenever the config
 * calls customPropertiesChanged. Each button handler edits the map returned by getCustomProperties
 * directly, using CustomPropEditDialog for input, then patches or rebuilds the table and restores
 * a selection. Edit is enabled for exactly one selected row and Remove for one or more, and a
 * double click on a single selected row also edits. getRowIndex finds a name by a linear search of
 * column 0, so the handlers depend on the table rows matching the map.
 */
package com.talnolio.jrebel.conf.gui.agent.custom;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.CustomConfig;
import com.talnolio.jrebel.conf.bus.agent.CustomConfigListener;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CustomPropListPanel extends JPanel implements ActionListener, ListSelectionListener, MouseListener,
        CustomConfigListener {

    private static final long serialVersionUID = 1L;

    /**
     * Its custom property map is changed in place by the handlers below.
     */
    private final CustomConfig config;
    private JTable table;
    private ReadOnlyTableModel tableModel;
    /**
     * Kept as a field so the handlers can select rows after they change the table.
     */
    private DefaultListSelectionModel tableSelectionModel;

    private JButton newButton;
    private JButton editButton;
    private JButton removeButton;

    public CustomPropListPanel(CustomConfig copy) {
        this.config = copy;
        initGUI();
    }
    
    private void initGUI() {
        FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu, pref, 5dlu", "5dlu, pref, 5dlu, fill:default:grow, 5dlu");
        setLayout(thisLayout);
        {
            JLabel title = new JLabel();
            this.add(title, new CellConstraints("2, 2, 3, 1, default, default"));
            title.setText("Custom properties:");
        }
        {
            JScrollPane tableScroll = new JScrollPane();
            tableScroll.setBorder(BorderFactory.createLineBorder(Color.black));
            this.add(tableScroll, new CellConstraints("2, 4, 1, 1, default, default"));
            {
                tableModel = new ReadOnlyTableModel();
                tableModel.addColumn("Name");
                tableModel.addColumn("Value");
                // StandardTable stretches to the viewport height when it has few rows.
                table = new StandardTable();
                table.setModel(tableModel);
                tableSelectionModel = new DefaultListSelectionModel();
                tableSelectionModel.addListSelectionListener(this);
                table.setSelectionModel(tableSelectionModel);
                table.addMouseListener(this);
                tableScroll.setViewportView(table);
            }
        }
        {
            JPanel buttons = new JPanel();
            // fill:pref makes all three buttons as wide as the widest one.
            FormLayout buttonsLayout = new FormLayout("fill:pref", "pref, 5dlu, pref, 5dlu, pref");
            buttons.setLayout(buttonsLayout);
            this.add(buttons, new CellConstraints("4, 4, 1, 1, default, default"));
            {
                newButton = new JButton();
                newButton.setText("New...");
                newButton.addActionListener(this);
                buttons.add(newButton, new CellConstraints("1, 1, 1, 1, default, default"));
            }
            {
                editButton = new JButton();
                editButton.setText("Edit...");
                editButton.addActionListener(this);
                buttons.add(editButton, new CellConstraints("1, 3, 1, 1, default, default"));
            }
            {
                removeButton = new JButton();
                removeButton.setText("Remove");
                removeButton.addActionListener(this);
                buttons.add(removeButton, new CellConstraints("1, 5, 1, 1, default, default"));
            }
        }
        // Rows are loaded before selectionChanged runs, so with nothing selected Edit and Remove
        // start disabled.
        updateTable();
        selectionChanged();
        // The panel is registered with the config only after its table and buttons exist.
        config.addListener(this);
    }
    
    /**
     * Key listeners are forwarded to the table and buttons because they, not the panel, hold the
     * keyboard focus.
     */
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        table.addKeyListener(l);
        newButton.addKeyListener(l);
        editButton.addKeyListener(l);
        removeButton.addKeyListener(l);
    }

    /**
     * The passed properties are ignored; the table is rebuilt from the config's current map.
     */
    public void customPropertiesChanged(Properties properties) {
        updateTable();
    }

    private void updateTable() {
        // Removes rows from the top one at a time until the model is empty.
        while (tableModel.getRowCount() > 0) {
            tableModel.removeRow(0);
        }
        Map values = config.getCustomProperties();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            // Keys and values are cast to String, so a non-String entry in the map throws
            // ClassCastException here.
            String value = (String) entry.getValue();
            tableModel.addRow(new Object[] { name, value });
        }
    }

    public synchronized void valueChanged(ListSelectionEvent e) {
        selectionChanged();
    }

    private void selectionChanged() {
        int count = table.getSelectedRowCount();
        // Edit needs exactly one selected row; Remove needs one or more.
        editButton.setEnabled(count == 1);
        removeButton.setEnabled(count > 0);
    }

    public synchronized void mouseClicked(MouseEvent e) {
        // The first click of a double click has already selected the row, so this edits the row
        // that was clicked.
        if (e.getClickCount() == 2 && table.getSelectedRowCount() == 1) {
            editPressed();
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

    public synchronized void actionPerformed(ActionEvent e) {
        if (newButton.equals(e.getSource())) {
            newPressed();
        } else if (editButton.equals(e.getSource())) {
            editPressed();
        } else if (removeButton.equals(e.getSource())) {
            removePressed();
        }
    }

    private void newPressed() {
        final Window owner = SwingUtil.getWindowForComponent(this);
        final SysProp sysProp = CustomPropEditDialog.openNewDialog(owner);
        if (sysProp != null) {
            boolean save = true;
            // -1 means the name is new; otherwise the user must confirm overwriting that row.
            int row = getRowIndex(sysProp.getName());
            if (row != -1) {
                int option = JOptionPane.showConfirmDialog(
                    this,
                    "A custom property named "+sysProp.getName()+" already exists. "+"Overwrite?",
                    "Overwrite custom property?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                // Closing the confirmation without answering returns a value other than
                // YES_OPTION, so nothing is saved.
                save = (JOptionPane.YES_OPTION == option);
            }
            if (save) {
                // put replaces the value of an existing key, so a confirmed overwrite leaves one
                // entry.
                config.getCustomProperties().put(sysProp.getName(), sysProp.getValue());
                if (row != -1) {
                    // The name is unchanged on overwrite, so only the value column of the existing
                    // row is updated.
                    tableModel.setValueAt(sysProp.getValue(), row, 1);
                } else {
                    // The new row's index is the count before the append: with 3 rows the new row
                    // lands at index 3.
                    row = table.getRowCount();
                    tableModel.addRow(new Object[] { sysProp.getName(), sysProp.getValue() });
                }
                tableSelectionModel.setSelectionInterval(row, row);
            }
        }
    }

    private void editPressed() {
        // Assumes exactly one selected row, which both callers ensure through the enabled state of
        // Edit and the double-click check.
        int row = table.getSelectedRow();
        String name = (String) table.getValueAt(row, 0);
        String value = (String) table.getValueAt(row, 1);
        // open edit dialog
        final Window parent = SwingUtil.getWindowForComponent(this);
        final SysProp sysProp = CustomPropEditDialog.openEditDialog(parent, name, value);
        if (sysProp != null) {
            boolean save = true;
            boolean nameChanged = !name.equals(sysProp.getName());
            int existingRow = getRowIndex(sysProp.getName());
            // Editing only the value finds the same row without a rename, so no prompt; a prompt
            // appears only when renaming onto another existing name.
            if (nameChanged && existingRow != -1) {
                int option = JOptionPane.showConfirmDialog(
                    this,
                    "A custom property named "+sysProp.getName()+" already exists. " +
                        "Overwrite?",
                    "Overwrite custom property?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                save = (JOptionPane.YES_OPTION == option);
            }
            if (save) {
                // The new key is put before the old one is removed; if the name did not change,
                // the remove is skipped because it would delete the entry just stored.
                config.getCustomProperties().put(sysProp.getName(), sysProp.getValue());
                if (nameChanged) {
                    config.getCustomProperties().remove(name);
                }
                // The table is rebuilt rather than patched, because a rename can change where the
                // entry falls in the map's order.
                updateTable();
                row = getRowIndex(sysProp.getName());
                // The name was just put into the map, so the rebuilt table contains it and row is
                // a valid index.
                tableSelectionModel.setSelectionInterval(row, row);
            }
        }
    }

    private void removePressed() {
        int[] rows = table.getSelectedRows();
        // A single removal patches the table and moves the selection to a neighbouring row;
        // multiple selections rebuild the table instead.
        if (rows.length == 1) {
            int row = table.getSelectedRow();
            String name = (String) table.getValueAt(row, 0);
            config.getCustomProperties().remove(name);
            tableModel.removeRow(row);
            // select next item
            int count = tableModel.getRowCount();
            // When the last row is removed the selection moves up: with 3 rows, removing index 2
            // leaves a count of 2 and selects index 1.
            if (count == row) {
                row--;
            }
            // After removing the only row the count is 0, and nothing is selected.
            if (count > 0) {
                tableSelectionModel.setSelectionInterval(row, row);
            }
        } else { // more than 1 selected
            // store selected names first
            // because row indexes may be changed
            // when items are removed
            Collection names = new ArrayList();
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                String name = (String) table.getValueAt(row, 0);
                names.add(name);
            }
            for (Iterator it = names.iterator(); it.hasNext();) {
                String name = (String) it.next();
                config.getCustomProperties().remove(name);
            }
            // rebuild table
            updateTable();
        }
    }

    /**
     * Returns the first row whose name equals forName, or -1; forName must not be null.
     */
    private int getRowIndex(String forName) {
        int count = tableModel.getRowCount();
        for (int row = 0; row < count; row++) {
            String name = (String) table.getValueAt(row, 0);
            if (forName.equals(name)) {
                return row;
            }
        }
        return -1;
    }

}
