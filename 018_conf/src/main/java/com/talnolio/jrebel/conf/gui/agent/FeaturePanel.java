/*
 * Builds the features tab as two titled groups, privacy and miscellaneous. Each control is bound
 * to one option of the given feature config through the option binding helper, so edits go
 * straight into that config. Usage reporting is made dependent on the update-disabled option, and
 * the update checkbox shows the inverse of that option. The addKeyListener override passes a
 * listener on to every control, so keyboard handling set on the panel also reaches them.
 */
package com.talnolio.jrebel.conf.gui.agent;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.agent.FeatureConfig;
import com.talnolio.jrebel.conf.bus.agent.ResourceBundleReload;
import com.talnolio.jrebel.conf.gui.util.SwingOptionUtil;

import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for features configuration.
 */
public class FeaturePanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * The bound target for every control. The panel holds no option values of its own.
   */
  private final FeatureConfig config;
  private JCheckBox statisticsEnabledCheckBox;
  private JCheckBox usageReportingEnabledCheckbox;
  private JCheckBox updateEnabledCheckbox;
  private JCheckBox resourceCacheEnabled;
  private JComboBox resourceBundleReloadComboBox;
  private JCheckBox serializationEnabledCheckbox;
  private JCheckBox fastBootEnabledCheckbox;
  private JCheckBox filterMissingTypesEnabled;
  private JCheckBox transformStackTraceEnabled;


  public FeaturePanel(FeatureConfig config) {
    this.config = config;
    initGUI();
  }
  
  @SuppressWarnings("serial")
  private void initGUI() {
    // Rows 2 and 4 hold the privacy and misc groups, with 5dlu rows and columns as separators and
    // padding.
    FormLayout thisLayout = new FormLayout("5dlu, fill:default:grow, 5dlu", "5dlu, pref, 5dlu, pref, 5dlu");
    this.setLayout(thisLayout);
    {
      JPanel privacyPanel = new JPanel();
      privacyPanel.setBorder(BorderFactory.createTitledBorder("Privacy"));
      // Rows 2, 4 and 6 take the three privacy checkboxes, and the 2dlu edges keep them off the
      // titled border.
      FormLayout privacyPanelLayout = new FormLayout("2dlu, fill:default:grow, 2dlu", "2dlu, pref, 5dlu, pref, 5dlu, pref, 2dlu");
      privacyPanel.setLayout(privacyPanelLayout);
      this.add(privacyPanel, new CellConstraints("2, 2, 1, 1, default, default"));
      {
        statisticsEnabledCheckBox = new JCheckBox();
        statisticsEnabledCheckBox.setText("Gather locally and show personal time saved statistics");
        SwingOptionUtil.bind(statisticsEnabledCheckBox, config.statisticsEnabled());
        privacyPanel.add(statisticsEnabledCheckBox, new CellConstraints("2, 2, 1, 1, default, default"));
      }
      {
        usageReportingEnabledCheckbox = new JCheckBox();
        usageReportingEnabledCheckbox.setText("Report anonymous usage statistics to ZeroTurnaround");
        SwingOptionUtil.bind(usageReportingEnabledCheckbox, config.usageReportingEnabled());
        // Usage reporting is governed by the update-disabled option, so toggling the update
        // checkbox below can change whether this checkbox is enabled.
        SwingOptionUtil.disableIf(usageReportingEnabledCheckbox, config.updateDisabled());
        privacyPanel.add(usageReportingEnabledCheckbox, new CellConstraints("2, 4, 1, 1, default, default"));
      }
      {
        updateEnabledCheckbox = new JCheckBox();
        updateEnabledCheckbox.setText("Enable autoupdate checks on startup");
        // Inverted binding: the stored option means updates are off, so a ticked box stores false
        // and a cleared box stores true.
        SwingOptionUtil.bindInverted(updateEnabledCheckbox, config.updateDisabled());
        privacyPanel.add(updateEnabledCheckbox, new CellConstraints("2, 6, 1, 1, default, default"));
      }
    }
    {
      JPanel miscPanel = new JPanel();
      miscPanel.setBorder(BorderFactory.createTitledBorder("Misc"));
      FormLayout miscPanelLayout = new FormLayout(
        "2dlu, pref, 5dlu, fill:default:grow, 2dlu",
        "2dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
      miscPanel.setLayout(miscPanelLayout);
      this.add(miscPanel, new CellConstraints("2, 4, 1, 1, default, default"));
      
      {
        resourceCacheEnabled = new JCheckBox();
        resourceCacheEnabled.setText("Enable resource cache on high load");
        SwingOptionUtil.bind(resourceCacheEnabled, config.resourceCacheEnabled());
        miscPanel.add(resourceCacheEnabled, new CellConstraints("2, 2, 3, 1, default, default"));
      }
      
      {
        JLabel resourceBundleReloadLabel = new JLabel();
        resourceBundleReloadLabel.setText("Enable resource bundle reloading:");
        miscPanel.add(resourceBundleReloadLabel, new CellConstraints("2, 4, 1, 1, default, default"));
        // The choices come from the fixed ResourceBundleReload.ALL array, and the binding below
        // ties the selection to the stored option.
        ComboBoxModel resourceBundleReloadComboBoxModel = new DefaultComboBoxModel(ResourceBundleReload.ALL);
        resourceBundleReloadComboBox = new JComboBox();
        resourceBundleReloadComboBox.setModel(resourceBundleReloadComboBoxModel);
        SwingOptionUtil.bind(resourceBundleReloadComboBox, config.resourceBundleReloadEnabled());
        miscPanel.add(resourceBundleReloadComboBox, new CellConstraints("4, 4, 1, 1, default, default"));
      }
      
      {
        serializationEnabledCheckbox = new JCheckBox();
        serializationEnabledCheckbox.setText("Enable serialization of added fields");
        SwingOptionUtil.bind(serializationEnabledCheckbox, config.serializationEnabled());
        miscPanel.add(serializationEnabledCheckbox, new CellConstraints("2, 6, 1, 1, default, default"));
      }
      
      {
        fastBootEnabledCheckbox = new JCheckBox();
        fastBootEnabledCheckbox.setText("Enable fast boot (disable for debug purposes only)");
        SwingOptionUtil.bind(fastBootEnabledCheckbox, config.fastBootEnabled());
        miscPanel.add(fastBootEnabledCheckbox, new CellConstraints("2, 8, 3, 1, default, default"));
      }
      
      {
        filterMissingTypesEnabled = new JCheckBox();
        filterMissingTypesEnabled.setText("Enable OSGI class loader fix");
        SwingOptionUtil.bind(filterMissingTypesEnabled, config.filterMissingTypesEnabled());
        miscPanel.add(filterMissingTypesEnabled, new CellConstraints("2, 10, 3, 1, default, default"));
      }
      {
        transformStackTraceEnabled = new JCheckBox();
        transformStackTraceEnabled.setText("Remove generated methods from stack traces");
        SwingOptionUtil.bind(transformStackTraceEnabled, config.transformStackTraceEnabled());
        miscPanel.add(transformStackTraceEnabled, new CellConstraints("2, 12, 3, 1, default, default"));
      }
      
    }
  }
  
  @Override
  public synchronized void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    statisticsEnabledCheckBox.addKeyListener(l);
    usageReportingEnabledCheckbox.addKeyListener(l);
    updateEnabledCheckbox.addKeyListener(l);
    resourceCacheEnabled.addKeyListener(l);
    resourceBundleReloadComboBox.addKeyListener(l);
    serializationEnabledCheckbox.addKeyListener(l);
    fastBootEnabledCheckbox.addKeyListener(l);
    filterMissingTypesEnabled.addKeyListener(l);
    transformStackTraceEnabled.addKeyListener(l);
  }
}
