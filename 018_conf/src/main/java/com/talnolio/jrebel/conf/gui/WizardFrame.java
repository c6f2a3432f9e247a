/*
 * Hosts the configuration wizard as one window whose pages sit in a CardLayout, with a location
 * panel beside them and a navigation panel below. The constructor first decides which pages exist
 * from the launch context and hands their titles to NavigationContextImpl. initGUI then adds the
 * cards in the same order, naming each by its position, so an index means the same page on both
 * sides. Each navigation event shows the card at the current index. Finishing validates and saves
 * the config before disposing the window, while cancelling disposes it directly.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.activation.ActivationPanel;
import com.talnolio.jrebel.conf.gui.agent.AgentPanel;
import com.talnolio.jrebel.conf.gui.application.ApplicationPanel;
import com.talnolio.jrebel.conf.gui.container.ServerPanel;
import com.talnolio.jrebel.conf.gui.license.LicensingMasterPanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>WizardFrame</code> class defines the main frame for
 * Wizard.<br>
 * We can distinguish the following main classes:<br>
 * - ApplicationPanel<br>
 * - ServerPanel<br>
 * - AgentPanel<br>
 * <br>
 */
public class WizardFrame extends JFrame implements NavigationContext.NavigationListener, WizardContext {
  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(WizardFrame.class);

  private LocationPanel locationPanel;
  private NavigationPanel navigationPanel;
  private JPanel cardPanel;
  private CardLayout cardLayout;

  /**
   * Its current index alone decides which card is shown, validated or asked for help.
   */
  private final NavigationContext navigationContext;

  private final WizardConfig config;
  private final WizardState wizardState;

  private final WizardLaunchContext launch;

  /**
   * Opens the wizard in the normal launch context.
   * @param config WizardConfig object
   */
  public WizardFrame(WizardConfig config) {
    this(config, WizardLaunchContext.NORMAL);
  }

  /**
   * Opens the wizard for the given launch context.
   * @param config WizardConfig object
   * @param launchContext where the wizard was launched from
   */
  public WizardFrame(WizardConfig config, WizardLaunchContext launchContext) {
    this.config = config;
    this.wizardState = config.getWizardState();
    this.launch = launchContext;

    // Only the four IDE launch contexts preset the IDE in the wizard state; NORMAL leaves the
    // state's IDE as the config loaded it.
    if (WizardLaunchContext.ECLIPSE == launch) {
      wizardState.setIDE(IDE.ECLIPSE);
    } else if (WizardLaunchContext.MYECLIPSE == launch) {
      wizardState.setIDE(IDE.MYECLIPSE);
    } else if (WizardLaunchContext.IDEA == launch) {
      wizardState.setIDE(IDE.INTELLIJ_10);
    } else if (WizardLaunchContext.NETBEANS == launch) {
      wizardState.setIDE(IDE.NETBEANS);
    }

    // The titles must follow the exact card order used in initGUI, since both are addressed purely
    // by position. With activation shown and a false ide flag there are seven pages, indices 0 to
    // 6: Activation, License, Choose settings, Application Configuration, Server Configuration,
    // Agent Settings, Finish.
    List titles = new ArrayList();

    if (launchContext.isShowActivation()) {
      titles.add("Activation");
      titles.add("License");
    }

    titles.add("Choose settings");
    titles.add("Application Configuration");
    titles.add("Server Configuration");

    // Only contexts whose ide flag is true drop the agent page, so IDEA and NETBEANS still get it.
    if (!launch.isIdeContext()) {
      titles.add("Agent Settings");
    }

    titles.add("Finish");

    int startPage = 0;

    // Index 2 is Choose settings only when the two activation pages come first, so the jump needs
    // showActivation too; otherwise the wizard opens at index 0.
    if (launch.isShowActivation() && launch.isJumpToConfigure()) {
      startPage = 2;
    }

    this.navigationContext = new NavigationContextImpl(titles, startPage);

    // initGUI needs the navigation context built above. Passing null to setLocationRelativeTo
    // centres the frame on screen before it becomes visible.
    initGUI();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  private void initGUI() {
    setTitle("JRebel Configuration Wizard");
    SwingUtil.initIcon(this);

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // Column 1 gives the location panel its preferred width, and column 2 gives the cards the
    // remaining width and height.
    FormLayout thisLayout = new FormLayout(
        "pref, fill:default:grow", "fill:default:grow, 5dlu, pref, 2dlu");
    JPanel container = new JPanel();
    container.setLayout(thisLayout);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(container, BorderLayout.CENTER);

    locationPanel = new LocationPanel(navigationContext);
    container.add(locationPanel, new CellConstraints(
        "1, 1, 1, 1, default, default"));

    cardPanel = new JPanel();
    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);

    // Each card is named by its position as a string. navigated and validateCurrentPanel rely on
    // this naming and on the adding order when they look a card up by getCurrentIndex.
    int index = 0;

    if (launch.isShowActivation()) {
      cardPanel.add(new ActivationPanel(navigationContext, wizardState, launch), String.valueOf(index++));
      cardPanel.add(new LicensingMasterPanel(navigationContext, wizardState, config, launch), String.valueOf(index++));
    }

    cardPanel.add(new SelectPanel(wizardState, !launch.isIdeContext()), String.valueOf(index++));
    cardPanel.add(new ApplicationPanel(wizardState), String.valueOf(index++));
    cardPanel.add(new ServerPanel(wizardState), String.valueOf(index++));

    if (!launch.isIdeContext()) {
      // The agent page edits the separate agent configuration rather than the wizard state.
      cardPanel.add(new AgentPanel(config.getAgentConfig()), String.valueOf(index++));
    }

    cardPanel.add(new FinishPanel(), String.valueOf(index++));

    container.add(cardPanel, new CellConstraints(
        "2, 1, 1, 1, default, default"));

    navigationPanel = new NavigationPanel(this);
    // The navigation panel is added to the content pane rather than the form, so it spans the full
    // width below both columns.
    getContentPane().add(navigationPanel, BorderLayout.PAGE_END);

    setSize(1000, 700);

    // The start page is shown by hand once, because this frame registers as a listener only on the
    // next line.
    navigated();
    navigationContext.addNavigationListener(this);
  }

  /**
   * Card names and child positions agree because cards were added in index order, so one index
   * selects both the shown card and the component inspected next.
   */
  public void navigated() {
    cardLayout.show(cardPanel, String.valueOf(navigationContext.getCurrentIndex()));

    JPanel activatedPanel = (JPanel) cardPanel.getComponent(navigationContext.getCurrentIndex());

    // The license page gets a beforeRender call each time navigation lands on it, after its card
    // has been made visible.
    if (activatedPanel instanceof LicensingMasterPanel) {
      wizardState.getActivationType();
      ((LicensingMasterPanel) activatedPanel).beforeRender();
    }
  }

  /**
   * Answers true when the current page fails its validation; pages that do not implement
   * Validatable never veto.
   */
  public boolean veto() {
    return !validateCurrentPanel();
  }

  private boolean validateCurrentPanel() {
    JPanel panel = (JPanel) cardPanel.getComponent(navigationContext.getCurrentIndex());

    if (panel instanceof Validatable) {
      return ((Validatable) panel).validateFields();
    }

    return true;
  }

  public NavigationContext getNavigation() {
    return navigationContext;
  }

  /**
   * Help is handled per page: the current card answers it if it implements Helper, otherwise the
   * request is only logged.
   */
  public void help() {
    Object component = cardPanel.getComponent(navigationContext.getCurrentIndex());
    if (component instanceof Helper) {
      ((Helper) component).help();
    } else {
      log.info("No help available");
    }
  }

  public void finsih() {
    close(true);
  }

  public void cancel() {
    close(false);
  }

  /**
   * With doSave, an invalid current page or a failed save returns early and leaves the window open
   * for another try. Without doSave, the window is hidden and disposed with nothing validated or
   * written.
   */
  private void close(boolean doSave) {
    if (doSave) {
      if (!validateCurrentPanel()) {
        return;
      }
    }

    if (doSave) {
      if (!saveSettings()) {
        return;
      }
    }

    setVisible(false);
    dispose();
  }

  /**
   * A FileNotFoundException gets a dialog naming the config file, and any other exception goes to
   * ErrorUtil. Both paths return false, so close keeps the window open.
   */
  private boolean saveSettings() {
    try {
      config.save();
      return true;
    } catch (FileNotFoundException e) {
      JOptionPane.showMessageDialog(this, "Cannot access file '" + config.getFile() + "'.",
          "Saving settings failed", JOptionPane.ERROR_MESSAGE);
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }

    return false;
  }
}
