/*
 * Backs the plugin list on the JRebel settings page, with an enabled-checkbox column and a name
 * column. refresh reads every plugin description under the JRebel path given by
 * JRebelSettingsComponent and keeps in view only those in the selected category. Enablement lives
 * in localEnablementBuffer, keyed by plugin id; it is seeded from the default JRebelConfiguration,
 * and checkbox edits change only this buffer. The constructor must set the columns, refresh, seed
 * the buffer from view and set the sort key, in that order.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.UIUtil;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.plugin.PluginCategory;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelPluginTableModel extends PluginTableModel {
  /**
   * Maps plugin id to its enabled flag; isEnabled treats a missing id as disabled.
   */
  private final Map<String, Boolean> localEnablementBuffer = new HashMap<String, Boolean>();
  /**
   * Every description read from disk; view holds the subset that passes the category filter.
   */
  private Collection<PluginInfo> myInstalled;

  private static final Item ALL_PLUGINS = new Item("all", "All plugins");
  private static final Item SERVER_PLUGINS = PluginCategory.SERVER;
  private static final Item FRAMEWORK_PLUGINS = PluginCategory.FRAMEWORK;
  private static final Item MISC_PLUGINS = PluginCategory.MISC;

  /**
   * The category choices offered for filtering; ALL_PLUGINS is a local item that accepts every
   * plugin.
   */
  public static final Item[] ENABLED_VALUES = {ALL_PLUGINS, SERVER_PLUGINS, FRAMEWORK_PLUGINS, MISC_PLUGINS};

  private Item mySelectedCategory = ALL_PLUGINS;

  public JRebelPluginTableModel() {
    // The order fixes checkbox column 0 and name column 1, as getCheckboxColumn and getNameColumn
    // report.
    super.columns = new ColumnInfo[]{new EnabledColumnInfo(), new JRebelPluginColumnInfo()};

    refresh();

    // Load each plugin's enablement from the configuration
    reset(view);

    setSortKey(new RowSorter.SortKey(getNameColumn(), SortOrder.ASCENDING));
  }

  public void refresh() {
    // The path is the embedded one or the user's own, depending on the saved settings.
    myInstalled = PluginUtil.readAllInfos(new File(JRebelSettingsComponent.getInstance().getRebelPath()));

    view.clear();
    for (PluginInfo descriptor : myInstalled) {
      if (isPluginDescriptorAccepted(descriptor)) {
        view.add(descriptor);
      }
    }
  }

  public void appendOrUpdateDescriptor(final PluginInfo descriptor) {
    // The new descriptor is forced to enabled instead of being read from the configuration, and it
    // enters view even when it falls outside the selected category.
    myInstalled.add(descriptor);
    view.add(descriptor);
    setEnabled(descriptor, true);
    fireTableDataChanged();
  }

  public static int getCheckboxColumn() {
    return 0;
  }

  public int getNameColumn() {
    return 1;
  }

  public void updatePluginsList(List<PluginInfo> list) {
    // Descriptors are added to view only, not to myInstalled, and each takes its enabled flag from
    // the configuration.
    for (PluginInfo descriptor : list) {
      view.add(descriptor);
      setEnabled(descriptor);
    }
    fireTableDataChanged();
  }

  private void reset(List<PluginInfo> list) {
    for (PluginInfo descriptor : list) {
      setEnabled(descriptor);
    }
  }

  private void setEnabled(PluginInfo descriptor) {
    Boolean enabled = JRebelConfiguration.getDefault().isPluginEnabled(descriptor);
    setEnabled(descriptor, enabled);
  }

  private void setEnabled(PluginInfo descriptor, boolean enabled) {
    String pluginId = descriptor.getId();
    localEnablementBuffer.put(pluginId, enabled);
  }

  public void filter(List<PluginInfo> filtered) {
    view.clear();
    for (PluginInfo descriptor : filtered) {
      view.add(descriptor);
    }
    super.filter(filtered);
  }

  public void enableRows(PluginInfo[] descriptors, Boolean value) {
    for (PluginInfo descriptor : descriptors) {
      String id = descriptor.getId();
      // An id with no buffered entry is set to false whatever value is given; for example, an
      // unknown id asked to be true becomes false, while a known id takes the given value.
      Boolean enabled = localEnablementBuffer.get(id) == null ? Boolean.FALSE : value;
      localEnablementBuffer.put(id, enabled);
    }
  }

  public boolean isEnabled(String pluginId) {
    Boolean enabled = localEnablementBuffer.get(pluginId);
    return enabled != null && enabled.booleanValue();
  }

  public Object getRowValue(int i) {
    return null;
  }

  public RowSorter.SortKey getDefaultSortKey() {
    return null;
  }

  public void setEnabledFilter(Item group, String filter) {
    // Stores the category read by isPluginDescriptorAccepted, then applies the text filter.
    mySelectedCategory = group;
    filter(filter);
  }

  public boolean isPluginDescriptorAccepted(PluginInfo descriptor) {
    // Any category other than ALL_PLUGINS must equal the descriptor's own category.
    if (!mySelectedCategory.equals(ALL_PLUGINS)) {
      boolean match = descriptor.getCategory().equals(mySelectedCategory);
      return match;
    } else {
      return true;
    }
  }

  class EnabledColumnInfo extends ColumnInfo<PluginInfo, Boolean> {
    public EnabledColumnInfo() {
      super("Enabled");
    }

    public Boolean valueOf(PluginInfo descriptor) {
      // Returns null for a plugin that was never seeded into the buffer.
      return localEnablementBuffer.get(descriptor.getId());
    }

    public boolean isCellEditable(PluginInfo descriptor) {
      return true;
    }

    public Class getColumnClass() {
      return Boolean.class;
    }

    public TableCellEditor getEditor(PluginInfo descriptor) {
      return new BooleanTableCellEditor();
    }

    public TableCellRenderer getRenderer(PluginInfo descriptor) {
      return new BooleanTableCellRenderer() {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          // A null flag is drawn as ticked.
          Object val = (value == null) ? Boolean.TRUE : value;
          return super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
        }

      };
    }

    public void setValue(PluginInfo descriptor, Boolean value) {
      String currentPluginId = descriptor.getId();
      // Follows the same rule as enableRows: a checkbox edit only sticks for ids already in the
      // buffer, and unknown ids are stored as false.
      Boolean enabled = localEnablementBuffer.get(currentPluginId) == null ? Boolean.FALSE : value;
      localEnablementBuffer.put(currentPluginId, enabled);
    }
  }

  static class JRebelPluginColumnInfo extends ColumnInfo<PluginInfo, String> {
    public JRebelPluginColumnInfo() {
      super("JRebel plugins");
    }

    public String valueOf(PluginInfo descriptor) {
      return descriptor.toString();
    }

    public TableCellRenderer getRenderer(PluginInfo descriptor) {
      return new JRebelPluginNameRenderer(descriptor);
    }
  }

  /**
   * Each renderer is bound to one descriptor and takes its text from it, not from the cell value.
   */
  static class JRebelPluginNameRenderer extends DefaultTableCellRenderer {
    private JLabel myNameLabel = new JLabel();
    private JLabel myBundledLabel = new JLabel();
    private JPanel myPanel = new JPanel(new BorderLayout());
    private final PluginInfo myDescriptor;

    public JRebelPluginNameRenderer(PluginInfo descriptor) {
      myDescriptor = descriptor;
      myNameLabel.setFont(UIUtil.getLabelFont());
      myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
      // Leaves one pixel of space on the top, bottom and right.
      myPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 1));
      myNameLabel.setOpaque(true);

      myPanel.add(myNameLabel, BorderLayout.WEST);
      myPanel.add(myBundledLabel, BorderLayout.EAST);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Called only to get the table's selection-aware colours for this cell.
      Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      myNameLabel.setText(myDescriptor.getName());
      myBundledLabel.setText(myDescriptor.getId());

      Color fg = orig.getForeground();
      Color bg = orig.getBackground();
      // The id label is drawn light gray except on a selected row, where it uses the normal
      // foreground.
      Color grayedFg = isSelected ? fg : Color.LIGHT_GRAY;

      myPanel.setBackground(bg);
      myNameLabel.setBackground(bg);
      myBundledLabel.setForeground(grayedFg);

      return myPanel;
    }
  }
}
