/*
 * Builds the preferences page with three bordered sections, stacked top to bottom: license
 * management, time-saved statistics and plugin version. The constructor lays everything out once
 * through a single FieldLayoutBuilder, so section order is fixed by the call order in
 * layoutControls. The license section owns a LicenseDataPanel that opens an activation dialog on
 * request. That panel is disposed when this page is detached from its parent container. onEntry
 * and onExit do nothing, so the page shows values read at construction and does not refresh them
 * on later visits.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.util.MsgProvider;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TDialogLauncher;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;
import oracle.javatools.util.SwingUtils;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeSavedStats;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;

/**
 * JRebel Tab for settings
 *  
 */
@RegisteredByExtension("com.talnolio.jrebel")
public final class RebelIdePreferencesPanel extends DefaultTraversablePanel {

  /**
   * Logger from the client adapter; here it only records the disposal of the license panel.
   */
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(RebelIdePreferencesPanel.class);

  private static final long serialVersionUID = 1L;

  
  /**
   * Package-private, so only code in this package can create the page.
   */
  RebelIdePreferencesPanel() {
    layoutControls();
  }
  
  /**
   * Layout main controls of settings
   */
  private void layoutControls() {
    FieldLayoutBuilder b = new FieldLayoutBuilder(this);
    
    addLicensingSection(b);
    addTimeSavedSection(b);
    addAboutSection(b);
    
    b.addVerticalSpring(); // push components to top of panel
  }
  
  /**
   * Add section which handles interface for managing JRebel license
   * 
   * @param b {@link FieldLayoutBuilder}
   */
  private void addLicensingSection(FieldLayoutBuilder b) {
    JPanel panel = new JPanel(new BorderLayout());
    TitledBorder border = BorderFactory.createTitledBorder("JRebel License");
    panel.setBorder(border);
    
    final LicenseDataPanel licenseDataPanel = new LicenseDataPanel();
    // Supplies the callback the license panel uses to ask for activation; the failed-products
    // count it receives is ignored here.
    licenseDataPanel.setController(new LicenseDataPanelController() {
      public void doOpenActivationDialog(int failedProductsCount) {
        String title = getMsg("config.activation.title");
        // Shows a modal activation dialog over the current top-level window; the title comes from
        // the message bundle and the final argument is passed as null.
        TDialogLauncher launcher = new TDialogLauncher(SwingUtils.getToplevelWindow(), title, new RebelActivationPanel(), null);
        launcher.showDialog();
      }
    });
    
    // Registered on this page rather than on the license panel, so disposal follows the lifetime
    // of the whole page.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Swing fires an "ancestor" change when a component is added to or removed from a parent;
        // a null new value with a non-null old value marks removal only, so adding the page never
        // triggers disposal.
        if (evt.getNewValue() == null && evt.getOldValue() != null && "ancestor".equals(evt.getPropertyName())) {
          log.debug("Disposing license change listener");
          licenseDataPanel.dispose();
        }
      }
    });
    panel.add(licenseDataPanel);
    // The empty label gives the section no caption beside it; the titled border serves as its
    // heading.
    b.addVerticalField("", panel);
  }
  
  /**
   * Add section which handles interface for time saved statistics
   * 
   * @param b {@link FieldLayoutBuilder}
   */
  private void addTimeSavedSection(FieldLayoutBuilder b) {
    JPanel panel = new JPanel(new BorderLayout());
    TitledBorder border = BorderFactory.createTitledBorder("Time Saved Statistics");
    panel.setBorder(border);
    
    // JLabel HTML rendering ignores newline characters, so each newline becomes a br tag to keep
    // the statistics on separate lines; the text is read once, when the page is built.
    String savedTimeText = TimeSavedStats.getText().replace("\n", "<br>");
    panel.add(new JLabel(String.format("<html>%s</html>", savedTimeText)));
    b.addVerticalField("", panel);
  }
  
  /**
   * Add section for showing version of JDeveloperPlugin
   * 
   * @param b {@link FieldLayoutBuilder}
   */
  private void addAboutSection(FieldLayoutBuilder b) {
    JPanel panel = new JPanel(new BorderLayout());
    TitledBorder border = BorderFactory.createTitledBorder("About");
    panel.setBorder(border);
    String idePluginVersion = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    String text = "<html>JRebel for JDeveloper " + idePluginVersion + "<br>\u00a9 2009-2018 Example Software</html>";
    panel.add(new JLabel(text));
    b.addVerticalField("", panel);
  }

  public void onEntry(TraversableContext context) {
  }

  public void onExit(TraversableContext context) {
  }
  
  private static String getMsg(String key) {
    return MsgProvider.getMsg(key);
  }
}
