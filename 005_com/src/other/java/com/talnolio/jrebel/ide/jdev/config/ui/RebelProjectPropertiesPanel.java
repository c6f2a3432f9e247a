/*
 * Supplies the project-settings page with a button that generates rebel.xml. On entry the page
 * loads its RebelProjectProperties from the traversal context, using the data key and property
 * keys it declares. The button always works on the IDE's active project, not on a project taken
 * from the context. In dev mode it also stores a generation timestamp in the loaded properties and
 * logs the timestamp as read from project storage and as held by the page, so the two can be
 * compared. Outside dev mode nothing is written to the properties.
 */
package com.talnolio.jrebel.ide.jdev.config.ui;

import com.talnolio.jrebel.ide.jdev.JDeveloperInstall;
import com.talnolio.jrebel.ide.jdev.preferences.RebelProjectProperties;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.util.MsgProvider;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlGenerationException;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.ui.layout.FieldLayoutBuilder;

/**
 * The project properties panel.
 * 
 */
@RegisteredByExtension("com.talnolio.jrebel")
final class RebelProjectPropertiesPanel extends ProjectSettingsTraversablePanel {

  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  private static final long serialVersionUID = 1L;
  /**
   * Property names, under the data key below, that the framework loads into this page's property
   * data; the only entry is the generation timestamp.
   */
  private static final String[] DATA_KEYS = { "REBEL_XML_GENERATED_AT" };

  private RebelProjectProperties rebelProjectProperties;


  RebelProjectPropertiesPanel() {
    layoutControls();
  }

  /**
   * Layout main controls of settings
   */
  private void layoutControls() {
    FieldLayoutBuilder b = new FieldLayoutBuilder(this);

    JPanel rebelXmlGeneratorPanel = new JPanel(new BorderLayout());
    TitledBorder jarLocationBorder = BorderFactory.createTitledBorder(MsgProvider.getMsg("project.props.xml.generator.border"));
    rebelXmlGeneratorPanel.setBorder(jarLocationBorder);
    JButton generateRebelXmlButton = new JButton(MsgProvider.getMsg("project.props.generate.xml"));
    generateRebelXmlButton.addActionListener(new GenerateRebelXmlActionListener());
    rebelXmlGeneratorPanel.add(generateRebelXmlButton, BorderLayout.EAST);
    b.addVerticalField("", rebelXmlGeneratorPanel);

    b.addVerticalSpring(); // push components to top of panel
  }

  /**
   * Returns the prefKey.
   * 
   * @return the prefKey.
   */
  public String getDataKey() {
    // Namespace under which the framework keeps this page's property data for the project.
    return "com.talnolio.jrebel.config.RebelProjectProperties";
  }

  /**
   * Returns the keys for the property names to retrieve.
   * 
   * @return String[] The array of keys.
   */
  public String[] getPropertyKeys() {
    return DATA_KEYS;
  }

  public void onProjectPanelEntry(TraversableContext context) {
    // Reloaded on each entry, so the listener and debug logging use the properties of the current
    // visit.
    rebelProjectProperties = RebelProjectProperties.getInstance(getPropertyData(context));
    // Dev-mode logging only; it reports the timestamp held at entry so it can be compared with the
    // one at exit.
    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow entry: ");
    }
  }
  
  public void onExit(TraversableContext contex) {
    if (JDeveloperInstall.IS_DEV_MODE) {
      printRebelXmlDebugLog("Project settings tab flow exit: ");
    }
  }


  /**
   * This method returns the state of the panel.
   * 
   * @return false if and only if the panel should be hidden from non-administrators.
   */
  public boolean isUserOnly() {
    return true;
  }

  /**
   * Inner (non-static) class so it can reach the enclosing page's rebelProjectProperties.
   */
  class GenerateRebelXmlActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      consoleLog.debug("Generating rebel.xml");
      // Taken from the IDE at click time; a null result is logged and nothing is generated.
      Project activeProject = Ide.getActiveProject();
      if (activeProject == null) {
        consoleLog.error("Cannot generate rebel.xml because active project is null");
        return;
      }

      try {
        // Runs before any timestamp is recorded, so a failed generation throws past the dev-mode
        // block and leaves the stored time unchanged.
        RebelXmlUtil.generateRebelXml(activeProject);
        if (JDeveloperInstall.IS_DEV_MODE) {
          Date date = new Date();
          // Written into the page's own properties object, the one loaded on panel entry.
          rebelProjectProperties.setRebelXmlGenerateAt(date);
          // add here and print after saving props to check timestamp is saved in storage
          printRebelXmlDebugLog(RebelProjectProperties.getInstance(activeProject), "Project storage: ");

          // Printed after the project-storage read, so one log shows both values for the same
          // click.
          printRebelXmlDebugLog("UI storage: ");
        }
      } catch (RebelXmlGenerationException ex) {
        // The exception's own message is the log text, unlike the controller, which logs an empty
        // message.
        consoleLog.error(ex.getMessage(), ex);
      }
    }

  }


  /**
   * Convenience overload that logs the page's currently loaded properties.
   */
  private void printRebelXmlDebugLog(String prefix) {
    printRebelXmlDebugLog(rebelProjectProperties, prefix);
  }
  
  /**
   * Static so it can log any properties instance; the listener passes one read directly from the
   * project, for comparison with the page's copy.
   */
  private static void printRebelXmlDebugLog(RebelProjectProperties props, String prefix) {
    consoleLog.debug(prefix + "Rebel XML is generated at " + props.getRebelXmlGenerateAt());
  }




}
