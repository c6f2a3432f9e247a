/*
 * Panel of checkboxes, one per plugin in the given collection, each showing and toggling whether
 * that embedded plugin is enabled in a PluginConfig. The checkboxes are laid out in two
 * equal-width columns filled top to bottom, and keyed by plugin id both in a map and as their
 * action command. A click writes the new state to the config. A listener registered on the config
 * re-reads every checkbox's state when the enabled set changes, keeping the boxes in step with
 * changes made elsewhere.
 */
package com.talnolio.jrebel.conf.gui.agent.plugin;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfigListener;
import com.talnolio.jrebel.conf.bus.agent.impl.PluginConfigAdapter;
import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.WordUtils;

public class PluginGroupPanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = 1L;
  private final PluginConfig config;
  private final Map<String, JCheckBox> checkboxes = new HashMap<String, JCheckBox>();

  public PluginGroupPanel(PluginConfig config, Collection plugins) {
    this.config = config;
    initGUI(plugins);
  }

  /**
   * The row count is the plugin count divided by two, rounded up, and plugins fill the first
   * column before the second. For 5 plugins there are 3 rows: items 0 to 2 go to column 0, and
   * items 3 and 4 to rows 0 and 1 of column 1. With no plugins the row count is 0, but the loop
   * never runs, so i / rows is never evaluated.
   */
  private void initGUI(Collection plugins) {
    int cols = 2;
    int rows = (int) Math.ceil(1.0 * plugins.size() / cols);

    FormLayout thisLayout = new FormLayout(
        "3dlu" + StringUtils.repeat(", fill:default:grow, 5dlu", cols),
        "3dlu" + StringUtils.repeat(", pref, 2dlu", rows) + ", 3dlu");

    // Layout columns 2 and 4 hold the checkboxes, and the odd columns are gaps; grouping them
    // gives both the same width.
    int[] group = new int[cols];
    for (int i = 0; i < cols; i++) {
      group[i] = 2 + i * 2;
    }
    thisLayout.setColumnGroups(new int[][] { group });
    setLayout(thisLayout);

    int i = 0;
    for (Iterator it = plugins.iterator(); it.hasNext();) {
      PluginInfo plugin = (PluginInfo) it.next();
      int col = i / rows;
      int row = i % rows;
      createPluginCheckBox(plugin, col, row);
      i++;
    }

    // The listener field is declared below, but as an instance field initializer it is set before
    // the constructor body runs, so it is not null here.
    config.addListener(pluginConfigListener);
  }

  private void createPluginCheckBox(PluginInfo plugin, int col, int row) {
    String title = getPluginTitle(plugin);
    String toolTip = getPluginToolTip(plugin);
    boolean selected = config.isEnabledEmbeddedPlugin(plugin.getId());
    JCheckBox checkbox = new JCheckBox();
    checkbox.setText(title);
    if (toolTip != null) {
      checkbox.setToolTipText(toolTip);
    }
    checkbox.setSelected(selected);
    checkbox.addActionListener(this);
    checkbox.setActionCommand(plugin.getId());
    // Grid column 2 + col*2 and row 2 + row*2 skip the gap columns and rows; for example, col 1
    // and row 2 land at cell (4, 6).
    add(checkbox, new CellConstraints("" + (2 + col * 2) + ", " + (2 + row * 2) + ", 1, 1, default, default"));
    checkboxes.put(plugin.getId(), checkbox);
  }

  private static String getPluginTitle(PluginInfo plugin) {
    String name = plugin.getName();
    if (plugin.is3rdParty()) {
      name = name + " (3rd party)";
    }
    return name;
  }

  /**
   * Builds an HTML tooltip from whichever of description, author, website and the
   * disabled-by-default flag are present, with the description wrapped at 100 characters using
   * <br>. Returns null when none apply, so no tooltip is set.
   */
  private static String getPluginToolTip(PluginInfo plugin) {
    List data = new ArrayList();

    String description = plugin.getDescription();
    if (description != null) {
      data.add(WordUtils.wrap(description, 100, "<br>", false));
    }

    String author = plugin.getAuthor();
    if (author != null) {
      data.add("Author: " + author);
    }

    String website = plugin.getWebsite();
    if (website != null) {
      data.add("Website: " + website);
    }

    if (plugin.isDisabledByDefault()) {
      data.add("(disabled by default)");
    }

    if (data.isEmpty()) {
      return null;
    } else {
      String content = StringUtils.join(data.iterator(), "<br>" + SystemUtils.LINE_SEPARATOR);
      return "<html>" + content + "</html>";
    }
  }

  /**
   * Forwards the listener to every checkbox so key presses reach it whichever checkbox has focus;
   * all checkboxes already exist here because the constructor creates them.
   */
  public synchronized void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    for (JCheckBox jCheckBox : checkboxes.values()) {
      jCheckBox.addKeyListener(l);
    }
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (JCheckBox jCheckBox : checkboxes.values()) {
      jCheckBox.setEnabled(enabled);
    }
  }

  /**
   * The action command carries the plugin id set when the checkbox was created.
   */
  public void actionPerformed(ActionEvent e) {
    JCheckBox checkbox = (JCheckBox) e.getSource();
    String id = e.getActionCommand();
    boolean enabled = checkbox.isSelected();
    config.setEnabledEmbeddedPlugin(id, enabled);
  }

  private final PluginConfigListener pluginConfigListener = new PluginConfigAdapter() {

    // Ignores the given array and asks the config about each checkbox's id, so only plugins shown
    // in this panel are updated.
    public void enabledEmbeddedPluginsChanged(String[] plugins) {
      for (Iterator it = checkboxes.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        String plugin = (String) entry.getKey();
        JCheckBox checkbox = (JCheckBox) entry.getValue();
        checkbox.setSelected(config.isEnabledEmbeddedPlugin(plugin));
      }
    };
  };

}
