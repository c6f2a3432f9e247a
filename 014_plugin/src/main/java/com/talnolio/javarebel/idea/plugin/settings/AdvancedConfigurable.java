package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Settings | JRebel | Advanced: the custom properties (rebel.*) passed to the agent.
 */
public class AdvancedConfigurable implements Configurable {

  private CustomPropertyTableModel model;
  private JPanel panel;

  public String getDisplayName() {
    return "Advanced";
  }

  public Icon getIcon() {
    return null;
  }

  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    if (panel == null) {
      model = new CustomPropertyTableModel(JRebelConfiguration.getDefault());
      final JTable table = new JTable(model);
      JButton add = new JButton("Add");
      add.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          model.addRow("rebel.", "");
        }
      });
      JButton remove = new JButton("Remove");
      remove.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          model.removeRows(table.getSelectedRows());
          model.fireTableDataChanged();
        }
      });
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttons.add(add);
      buttons.add(remove);
      panel = new JPanel(new BorderLayout());
      panel.add(new JScrollPane(table), BorderLayout.CENTER);
      panel.add(buttons, BorderLayout.SOUTH);
    }
    return panel;
  }

  public boolean isModified() {
    return model != null && model.isModified();
  }

  public void apply() {
    if (model != null) model.pushToConfiguration();
  }

  public void reset() {
    if (model == null) return;
    model.pullFromConfiguration();
    model.fireTableDataChanged();
  }

  public void disposeUIResources() {
    panel = null;
    model = null;
  }
}
