package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.util.ui.ColumnInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;

/**
 * A table of the agent's plugins: the rows shown ({@link #view}) and those filtered out, sorted by one column.
 */
public abstract class PluginTableModel extends AbstractTableModel {

  protected ColumnInfo[] columns;
  protected final List<PluginInfo> view = new ArrayList<PluginInfo>();
  private final List<PluginInfo> filtered = new ArrayList<PluginInfo>();
  private RowSorter.SortKey sortKey;

  public abstract boolean isPluginDescriptorAccepted(PluginInfo descriptor);

  public void setSortKey(RowSorter.SortKey sortKey) {
    this.sortKey = sortKey;
    sort();
  }

  private void sort() {
    if (sortKey == null) return;
    final ColumnInfo column = columns[sortKey.getColumn()];
    final int order = sortKey.getSortOrder() == SortOrder.DESCENDING ? -1 : 1;
    Collections.sort(view, new Comparator<PluginInfo>() {
      public int compare(PluginInfo a, PluginInfo b) {
        return order * String.valueOf(column.valueOf(a)).compareToIgnoreCase(String.valueOf(column.valueOf(b)));
      }
    });
  }

  /**
   * Shows the plugins whose name contains the text and that the model accepts.
   */
  public void filter(String filter) {
    List<PluginInfo> all = new ArrayList<PluginInfo>(view);
    all.addAll(filtered);
    List<PluginInfo> shown = new ArrayList<PluginInfo>();
    filtered.clear();
    for (PluginInfo plugin : all) {
      boolean match = plugin.getName().toLowerCase().contains(filter.toLowerCase()) && isPluginDescriptorAccepted(plugin);
      (match ? shown : filtered).add(plugin);
    }
    filter(shown);
  }

  public void filter(List<PluginInfo> filtered) {
    sort();
    fireTableDataChanged();
  }

  public int getRowCount() {
    return view.size();
  }

  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public String getColumnName(int column) {
    return columns[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return columns[column].getColumnClass();
  }

  public Object getValueAt(int row, int column) {
    return columns[column].valueOf(view.get(row));
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return columns[column].isCellEditable(view.get(row));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object value, int row, int column) {
    columns[column].setValue(view.get(row), value);
    fireTableCellUpdated(row, column);
  }
}
