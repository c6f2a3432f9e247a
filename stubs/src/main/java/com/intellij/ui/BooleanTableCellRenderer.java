package com.intellij.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Stand-in for IntelliJ IDEA's BooleanTableCellRenderer. */
public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer {
  public BooleanTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setSelected(Boolean.TRUE.equals(value));
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    return this;
  }
}
