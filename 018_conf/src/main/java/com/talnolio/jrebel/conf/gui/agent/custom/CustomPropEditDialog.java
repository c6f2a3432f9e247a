/*
 * Modal dialog that collects one name and value pair for a custom property. Each static opener
 * builds the dialog, and initGUI ends with setModal(true) then setVisible(true), so the
 * constructor blocks until close hides the dialog. The opener then reads ok, name and value and
 * returns a SysProp, or null on cancel. Enter and Escape in either field or any button go to
 * close(true) or close(false). OK is enabled only while the name field has text, and Browse fills
 * the value field from a file chooser.
 */
package com.talnolio.jrebel.conf.gui.agent.custom;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

public class CustomPropEditDialog extends JDialog implements ActionListener, KeyListener {
    private static final long serialVersionUID = 1L;

    /**
     * Start as the values passed to the constructor and are replaced with the trimmed field
     * contents only on a successful save.
     */
    private String name;
    private String value;
    /**
     * Set by close: true only after a save that passed the validity check.
     */
    private boolean ok;

    private JTextField nameField;
    private JTextField valueField;
    private JButton browseButton;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Dialog owners take the first branch; anything else is cast to Frame, so a null owner works
     * but a window that is neither type throws ClassCastException.
     */
    public static SysProp openNewDialog(Window owner) {
        CustomPropEditDialog dialog = null;
        if (owner instanceof Dialog) {
            dialog = new CustomPropEditDialog((Dialog) owner, null, null);
        } else {
            dialog = new CustomPropEditDialog((Frame) owner, null, null);
        }
        // Read only after the constructor returns, which happens once the modal dialog has been
        // hidden.
        return dialog.ok ? new SysProp(dialog.name, dialog.value) : null;
    }

    /**
     * Same flow as openNewDialog, with both fields prefilled from name and value.
     */
    public static SysProp openEditDialog(Window owner, String name, String value) {
        CustomPropEditDialog dialog = null;
        if (owner instanceof Dialog) {
            dialog = new CustomPropEditDialog((Dialog) owner, name, value);
        } else {
            dialog = new CustomPropEditDialog((Frame) owner, name, value);
        }
        return dialog.ok ? new SysProp(dialog.name, dialog.value) : null;
    }

    private CustomPropEditDialog(Dialog owner, String initialName, String initialValue) {
        super(owner);
        this.name = initialName;
        this.value = initialValue;
        initGUI();
    }

    private CustomPropEditDialog(Frame owner, String initialName, String initialValue) {
        super(owner);
        this.name = initialName;
        this.value = initialValue;
        initGUI();
    }

    private void initGUI() {
        // openNewDialog passes a null name, which selects the "New" title.
        if (name == null) {
            this.setTitle("New Custom Property");
        } else {
            this.setTitle("Edit Custom Property");
        }
        {
            FormLayout thisLayout = new FormLayout("5dlu, pref, 5dlu, fill:pref:grow, 5dlu, pref, 5dlu",
                    "5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu");
            // Rows 2 and 4 are grouped so the name and value rows get the same height.
            thisLayout.setRowGroups(new int[][] { { 2, 4 } });
            getContentPane().setLayout(thisLayout);
            {
                JLabel nameLabel = new JLabel();
                nameLabel.setText("Name:");
                getContentPane().add(nameLabel, new CellConstraints("2, 2, 1, 1, default, default"));
            }
            {
                nameField = new JTextField();
                if (nameField != null) {
                    // A null name from openNewDialog leaves the field empty.
                    nameField.setText(name);
                }
                // Widens the field to 400 pixels while keeping its default height, which also sets
                // the dialog width after pack.
                nameField.setPreferredSize(new Dimension(400, (int) nameField.getPreferredSize().getHeight()));
                // The key listener goes on both fields and all three buttons so Enter and Escape
                // work wherever the focus is.
                nameField.addKeyListener(this);
                // The name spans columns 4 to 6, while the value field below stops at column 4 to
                // make room for Browse.
                getContentPane().add(nameField, new CellConstraints("4, 2, 3, 1, default, default"));
            }
            {
                JLabel valueLabel = new JLabel();
                valueLabel.setText("Value:");
                getContentPane().add(valueLabel, new CellConstraints("2, 4, 1, 1, default, default"));
            }
            {
                valueField = new JTextField();
                if (valueField != null) {
                    valueField.setText(value);
                }
                valueField.addKeyListener(this);
                getContentPane().add(valueField, new CellConstraints("4, 4, 1, 1, default, default"));
            }
            {
                browseButton = new JButton();
                browseButton.setText("Browse...");
                browseButton.addActionListener(this);
                browseButton.addKeyListener(this);
                getContentPane().add(browseButton, new CellConstraints("6, 4, 1, 1, default, default"));
            }
            {
                JPanel buttons = new JPanel();
                FormLayout buttonsLayout = new FormLayout("pref, 5dlu, pref", "pref");
                // Column group 1 and 3 makes OK and Cancel equally wide.
                buttonsLayout.setColumnGroups(new int[][] { { 1, 3 } });
                buttons.setLayout(buttonsLayout);
                getContentPane().add(buttons, new CellConstraints("2, 6, 5, 1, right, default"));
                {
                    okButton = new JButton();
                    okButton.setText("OK");
                    okButton.addActionListener(this);
                    okButton.addKeyListener(this);
                    // For a new property the name is empty, so OK starts disabled.
                    okButton.setEnabled(isValidInput());
                    buttons.add(okButton, new CellConstraints("1, 1, 1, 1, default, default"));
                }
                {
                    cancelButton = new JButton();
                    cancelButton.setText("Cancel");
                    cancelButton.addActionListener(this);
                    cancelButton.addKeyListener(this);
                    buttons.add(cancelButton, new CellConstraints("3, 1, 1, 1, default, default"));
                }

            }
        }
        this.pack();
        // A null argument centres the dialog on the screen.
        this.setLocationRelativeTo(null);
        // Modality is set before setVisible(true) so that call blocks until close hides the
        // dialog; the other order would return at once and the opener would read ok as false.
        this.setModal(true);
        this.setVisible(true);
    }

    private boolean isValidInput() {
        // Checks the raw, untrimmed text, so any single character makes the input valid.
        return nameField.getText().length() > 0;
    }

    private synchronized void close(boolean save) {
        // Enter reaches close(true) through keyPressed even while OK is disabled, so validity is
        // checked again here and the dialog stays open if it fails.
        if (save && !isValidInput()) {
            return;
        }
        ok = save;
        if (save) {
            name = nameField.getText().trim();
            value = valueField.getText().trim();
            // Collapses each pair of backslashes into one: typed a\\b becomes a\b, and four
            // backslashes become two.
            value = StringUtils.replace(value, "\\\\", "\\");
        }
        // Hiding the dialog releases the blocked setVisible(true) call in initGUI, which lets the
        // constructor return.
        this.setVisible(false);
    }

    public void actionPerformed(ActionEvent e) {
        if (okButton.equals(e.getSource())) {
            close(true);
        } else if (cancelButton.equals(e.getSource())) {
            close(false);
        } else if (browseButton.equals(e.getSource())) {
            browse();
        }
    }

    private void browse() {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setMultiSelectionEnabled(false);
        // This local shadows the value field, so browsing does not change what close will store.
        String value = valueField.getText().trim();
        if (value.length() > 0) {
            File file = new File(value);
            // The current text is preselected only if it names an existing file or directory.
            if (file.exists()) {
                fc.setSelectedFile(file);
            }
        }
        if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(this)) {
            File file = fc.getSelectedFile();
            if (file != null) {
                valueField.setText(file.getPath());
            }
        }
    }

    /**
     * This listener is also on the Browse, OK and Cancel buttons, so Enter on any of them attempts
     * a save and Escape on any of them cancels.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            close(true);
            break;
        case KeyEvent.VK_ESCAPE:
            close(false);
            break;
        }
    }

    /**
     * Runs on release because the typed character is in the field by then; keys pressed in other
     * components do not change the OK state.
     */
    public void keyReleased(KeyEvent e) {
        if (nameField.equals(e.getSource())) {
            okButton.setEnabled(isValidInput());
        }
    }

    public void keyTyped(KeyEvent e) {
    }

}
