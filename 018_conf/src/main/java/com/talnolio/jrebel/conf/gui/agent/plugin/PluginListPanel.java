/*
 * Stacks one PluginGroupPanel per category from PluginManager in a single growing column, each
 * under a bold label with a bottom rule. Labels and group panels are kept in children so that key
 * listeners and the enabled state can be pushed down to them.
 */
package com.talnolio.jrebel.conf.gui.agent.plugin;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.awt.Color;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

public class PluginListPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private final PluginConfig config;
  private final Collection children = new ArrayList();

  public PluginListPanel(PluginConfig config) {
    this.config = config;
    initGUI();
  }

  private void initGUI() {
    Set categories = PluginManager.getCategories();
    FormLayout thisLayout = new FormLayout(
        "5dlu, fill:default:grow, 5dlu",
        "3dlu" + StringUtils.repeat(", pref, 2dlu", categories.size() * 2) + ", 3dlu");
    setLayout(thisLayout);

    int i = 0;
    for (Iterator it = categories.iterator(); it.hasNext();) {
      Item category = (Item) it.next();

      // A null category gets no label, but its plugins still get a group panel.
      String text = category == null ? null : ("<html><b>" + category.getLabel() + ":</b></html>");

      if (text != null) {
        JLabel label = new JLabel();
        label.setText(text);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, label.getForeground()));
        add(label, new CellConstraints("2, " + (2 + i * 4) + ", 1, 1, default, default"));
        children.add(label);
      }

      Collection plugins = PluginManager.getPlugins(category);
      PluginGroupPanel panel = new PluginGroupPanel(config, plugins);
      add(panel, new CellConstraints("2, " + (4 + i * 4) + ", 1, 1, default, default"));
      children.add(panel);

      i++;
    }
  }

  public synchronized void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    for (Iterator it = children.iterator(); it.hasNext();) {
      JComponent comp = (JComponent) it.next();
      comp.addKeyListener(l);
    }
  }

  /**
   * Both colours are read from a fresh JTextField when the class loads, so labels switch between
   * the text-field enabled and disabled colours.
   */
  private static final Color COLOR_TEXT_ENABLED = new JTextField().getForeground();
  private static final Color COLOR_TEXT_DISABLED = new JTextField().getDisabledTextColor();
  /**
   * Pushes the state to every label and group panel; group panels pass it on to their checkboxes,
   * and labels are also recoloured.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    Color color = enabled ? COLOR_TEXT_ENABLED : COLOR_TEXT_DISABLED;
    for (Iterator it = children.iterator(); it.hasNext();) {
      JComponent comp = (JComponent) it.next();
      comp.setEnabled(enabled);
      if (comp instanceof JLabel) {
        JLabel label = (JLabel) comp;
        label.setForeground(color);
      }
    }
  }

}
