/*
 * Displays the full configuration guide for the wizard's current IDE in a read-only HTML pane with
 * a heading that names the IDE. One listener does the work: it is called once during construction
 * for the current IDE and is then registered with the wizard state for later changes. The guide is
 * loaded from an index.html resource under a folder named by the IDE id. A placeholder heading is
 * shown when that resource is absent.
 */
package com.talnolio.jrebel.conf.gui.ide;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdePanel extends JPanel implements Helper {
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(IdePanel.class);

  private final WizardState wizardState;

  private JLabel title;

  private JEditorPane content;

  public IdePanel(WizardState wizardState) {
    this.wizardState = wizardState;
    initGUI();
  }

  private void initGUI() {
    // A single growing column with 5dlu margins; the title row takes its preferred height and the
    // last row gives the scroll pane all remaining space.
    FormLayout thisLayout = new FormLayout(
      "5dlu, fill:default:grow, 5dlu",
      "2dlu, pref, 5dlu, fill:default:grow");
    this.setLayout(thisLayout);

    title = new JLabel();
    this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));

    JScrollPane scrollPane1 = new JScrollPane();
    this.add(scrollPane1, new CellConstraints("2, 4, 1, 1, default, default"));

    content = new JEditorPane();
    scrollPane1.setViewportView(content);
    content.setContentType("text/html; charset=UTF-8");
    content.setEditable(false);
    content.addHyperlinkListener(HyperlinkHandler.getInstance());
    content.addMouseListener(new PopupListener());

    // Works because the listener field is initialized before initGUI runs; rendering first and
    // registering second keeps the first view from waiting for a change event.
    wizardStateListener.ideChanged(wizardState.getIDE());
    wizardState.addListener(wizardStateListener);
  }

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
    public void ideChanged(Item ide) {
      // Without clearing this property, JEditorPane.setPage treats a URL equal to the current one
      // as already loaded and does not reload it.
      content.getDocument().putProperty(Document.StreamDescriptionProperty, null);
      // The path is relative to the anonymous class's package, for example id "x" gives
      // x/index.html beside this class; a null ide fails here with a NullPointerException.
      URL url = getClass().getResource(ide.getId() + "/index.html");
      if (url != null) {
        log.debug("New URL: " + url);
        try {
          content.setPage(url);
        }
        catch (IOException e) {
          // A failed load is reported over this panel; the pane keeps whatever it showed before,
          // and the caret and title are still updated below.
          ErrorUtil.showError(IdePanel.this, e);
        }
      } else {
        content.setText("<h2>" + ide + " guide unavailable</h2>");
      }
      content.setCaretPosition(0);
      title.setText("<html><h2>IDE Configuration Guide: " + ide + "</h2></html>");
    }
  };

  /**
   * Any exception from opening the manual page is shown as an error dialog rather than propagated.
   */
  public void help() {
    try {
      DocUtil.openManual("ide.html");
    }
    catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
