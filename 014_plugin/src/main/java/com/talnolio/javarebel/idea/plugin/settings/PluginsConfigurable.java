package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Settings | JRebel | Plugins: turns the agent's plugins (rebel.PLUGIN_ID) on and off.
 */
public class PluginsConfigurable implements Configurable {

  private JRebelPluginTableModel model;
  private JTable table;
  private JPanel panel;

  public String getDisplayName() {
    return "Plugins";
  }

  public Icon getIcon() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    if (panel == null) {
      model = new JRebelPluginTableModel();
      table = new JTable(model) {
        public TableCellRenderer getCellRenderer(int row, int column) {
          TableCellRenderer renderer = model.columns[column].getRenderer(model.view.get(row));
          return renderer != null ? renderer : super.getCellRenderer(row, column);
        }

        public TableCellEditor getCellEditor(int row, int column) {
          TableCellEditor editor = model.columns[column].getEditor(model.view.get(row));
          return editor != null ? editor : super.getCellEditor(row, column);
        }
      };
      final JComboBox category = new JComboBox(JRebelPluginTableModel.ENABLED_VALUES);
      final JTextField filter = new JTextField();
      ActionListener filterAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          model.setEnabledFilter((Item) category.getSelectedItem(), filter.getText());
        }
      };
      category.addActionListener(filterAction);
      filter.addActionListener(filterAction);
      JPanel top = new JPanel(new BorderLayout());
      top.add(category, BorderLayout.WEST);
      top.add(filter, BorderLayout.CENTER);
      panel = new JPanel(new BorderLayout());
      panel.add(top, BorderLayout.NORTH);
      panel.add(new JScrollPane(table), BorderLayout.CENTER);
    }
    return panel;
  }

  public boolean isModified() {
    if (model == null) return false;
    for (PluginInfo plugin : model.view) {
      if (model.isEnabled(plugin.getId()) != JRebelConfiguration.getDefault().isPluginEnabled(plugin)) return true;
    }
    return false;
  }

  public void apply() {
    if (model == null) return;
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    for (PluginInfo plugin : model.view) {
      conf.addCustomProperty("rebel." + plugin.getId(), String.valueOf(model.isEnabled(plugin.getId())));
    }
    conf.scheduleSave();
  }

  public void reset() {
    if (model == null) return;
    model = new JRebelPluginTableModel();
    table.setModel(model);
  }

  public void disposeUIResources() {
    panel = null;
    model = null;
  }
}
