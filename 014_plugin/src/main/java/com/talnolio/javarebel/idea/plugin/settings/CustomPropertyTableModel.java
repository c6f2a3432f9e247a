/*
 * Keeps an editable working copy of a JRebel configuration's custom key/value properties and
 * exposes it as a two-column Swing table. The constructor copies the configuration's properties
 * into a local list, and every table edit changes only that list. pushToConfiguration later
 * replaces the configuration's properties with the list and schedules a save. isModified compares
 * the list with the configuration position by position to tell whether a push is pending.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.Property;

public class CustomPropertyTableModel extends AbstractTableModel {

  /**
   * Holds copies made in pullFromConfiguration, so edits here do not reach the configuration until
   * pushToConfiguration runs.
   */
  private ArrayList<Property> properties = new ArrayList<Property>();
  private JRebelConfiguration configuration;

  private final static String[] columnNames = {"KEY", "VALUE"};

  public CustomPropertyTableModel(JRebelConfiguration configuration) {
    this.configuration = configuration;
    this.pullFromConfiguration();
  }

  public void addRow(String key, String value) {
    this.properties.add(new Property(key, value));
    this.fireTableStructureChanged();
  }

  public void removeRow(int row) {
    try {
      // An out-of-range row is logged instead of thrown, and the list stays unchanged.
      this.properties.remove(row);
    } catch (IndexOutOfBoundsException e) {
      RebelLog.warning(e);
    }
  }

  public void removeRows(int[] rows) {
    try {
      // Rows are resolved to objects before anything is removed, so removing one entry cannot
      // shift the indexes of the others; if any index is out of range, the exception comes before
      // removeAll and nothing is removed.
      LinkedList<Property> toBeRemoved = new LinkedList<Property>();
      for (int index : rows) {
        toBeRemoved.add(properties.get(index));
      }
      properties.removeAll(toBeRemoved);
    } catch (IndexOutOfBoundsException e) {
      RebelLog.warning(e);
    }
  }

  @Override
  public int getRowCount() {
    return properties.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    try {
      return columnNames[columnIndex];
    } catch (ArrayIndexOutOfBoundsException e) {
      RebelLog.warning(e);
      // An index outside 0..1 falls back to the last name, "VALUE".
      return columnNames[columnNames.length - 1];
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Column 0 is the key and any other column is the value, which matches setValueAt for columns
    // 0 and 1.
    if (columnIndex == 0) {
      return properties.get(rowIndex).getKey();
    }
    return properties.get(rowIndex).getValue();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (columnIndex == 1) {
      properties.get(rowIndex).setValue(aValue.toString());
    } else {
      properties.get(rowIndex).setKey(aValue.toString());
    }
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  public void pushToConfiguration() {
    // The configuration is cleared and refilled in table order, so it ends up with exactly the
    // rows shown, and the save is scheduled only after that.
    configuration.getCustomProperties().clear();
    for (Property property : properties) {
      configuration.addCustomProperty(property.getKey(), property.getValue());
    }
    configuration.scheduleSave();
  }

  public void pullFromConfiguration() {
    properties.clear();
    for (Property property : configuration.getCustomProperties()) {
      properties.add(new Property(property.getKey(), property.getValue()));
    }
  }

  public boolean isModified() {
    // Besides a size change, a differing key or value at the same position counts as modified, so
    // reordering rows alone also makes this true.
    if (properties.size() != configuration.getCustomProperties().size()) {
      return true;
    }
    for (int i = 0; i < properties.size(); i++) {
      if (!properties.get(i).getKey().equals(((Property)configuration.getCustomProperties().get(i)).getKey())) {
        return true;
      }
      if (!properties.get(i).getValue().equals(((Property)configuration.getCustomProperties().get(i)).getValue())) {
        return true;
      }
    }
    return false;
  }
}
