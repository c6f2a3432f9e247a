/*
 * Keeps Swing controls and configuration options in step in both directions. Each bind method
 * first copies the option's value into the control and registers an option listener that repeats
 * this on every change, then adds a control listener that writes user edits back. enableIf and
 * disableIf only follow an option's value. The inverted variant shows a checkbox ticked when the
 * option is false.
 */
package com.talnolio.jrebel.conf.gui.util;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.option.BooleanOption;
import com.talnolio.jrebel.conf.bus.option.EnumerationOption;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.bus.option.OptionChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SwingOptionUtil {
    
    /**
     * Applies the option's value to the enabled state now and on each later change.
     */
    public static void enableIf(final JComponent component, final BooleanOption option) {
        component.setEnabled(option.get());
        option.addListener(new OptionChangeListener() {
            public void valueChanged() {
                component.setEnabled(option.get());
            }
        });
    }
    
    /**
     * Works like enableIf with the value negated, so a true option disables the component.
     */
    public static void disableIf(final JComponent component, final BooleanOption option) {
        component.setEnabled(!option.get());
        option.addListener(new OptionChangeListener() {
            public void valueChanged() {
                component.setEnabled(!option.get());
            }
        });
    }
    
    /**
     * setSelected does not fire action events, so model updates are not echoed back; only clicks
     * reach listenUser.
     */
    public static void bind(final JCheckBox checkBox, final BooleanOption option) {
        listenModel(checkBox, option);
        listenUser(checkBox, option);
    }
    
    private static void listenModel(final JCheckBox checkBox, final BooleanOption option) {
        checkBox.setSelected(option.get());
        option.addListener(new OptionChangeListener() {
            
            public void valueChanged() {
                checkBox.setSelected(option.get());
            }
        });
    }
    
    private static void listenUser(final JCheckBox checkBox, final BooleanOption option) {
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                option.set(checkBox.isSelected());
            }
        });
    }

    /**
     * Ticking the box sets the option to false and unticking sets it to true; an option value of
     * true shows an empty box.
     */
    public static void bindInverted(final JCheckBox checkBox, final BooleanOption option) {
        listenModelInverted(checkBox, option);
        listenUserInverted(checkBox, option);
    }
    
    private static void listenModelInverted(final JCheckBox checkBox, final BooleanOption option) {
        checkBox.setSelected(!option.get());
        option.addListener(new OptionChangeListener() {
            
            public void valueChanged() {
                checkBox.setSelected(!option.get());
            }
        });
    }
    
    private static void listenUserInverted(final JCheckBox checkBox, final BooleanOption option) {
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                option.set(!checkBox.isSelected());
            }
        });
    }

    /**
     * Model sync runs before the action listener is added, because setSelectedItem fires action
     * events and would otherwise write the initial value back to the option.
     */
    public static void bind(final JComboBox comboBox, final EnumerationOption option) {
        listenModel(comboBox, option);
        listenUser(comboBox, option);
    }
    
    private static void listenModel(final JComboBox comboBox, final EnumerationOption option) {
        comboBox.setSelectedItem(option.get());
        option.addListener(new OptionChangeListener() {
            
            public void valueChanged() {
                comboBox.setSelectedItem(option.get());
            }
        });
    }
    
    private static void listenUser(final JComboBox comboBox, final EnumerationOption option) {
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The cast requires every combo entry to be an Item; a null selection is passed on
                // as null.
                option.set((Item)comboBox.getSelectedItem());
            }
        });
    }
    
    /**
     * The field shows the option's path and commits edits only when it loses focus, not on each
     * keystroke or on Enter.
     */
    public static void bind(final JTextField field, final FileOption option) {
        listenModel(field, option);
        listenUser(field, option);
    }
    
    private static void listenModel(final JTextField field, final FileOption option) {
        field.setText(option.getPath());
        option.addListener(new OptionChangeListener() {
            public void valueChanged() {
                field.setText(option.getPath());
            }
        });
    }
    
    private static void listenUser(final JTextField field, final FileOption option) {
        field.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // no action
            }
            // Every focus loss writes the text, even when it is unchanged.
            public void focusLost(FocusEvent e) {
                option.setPath(field.getText());
            }
        });
    }

}
