/*
 * Entry point of the IDE extension. initialize runs in a fixed order: it installs the client
 * adapter, activates debugger support, registers the Java option provider with the IDE runner, and
 * finally runs a license check. A toolbar checkbox shows the stored enable-preference and writes
 * each toggle back to it.
 */
package com.talnolio.jrebel;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.debugger.DebuggerSupport;
import com.talnolio.jrebel.licensing.LicenseChecker;
import com.talnolio.jrebel.util.Logger;
import com.talnolio.jrebel.util.MsgProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.jdeveloper.runner.JStarter;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelAddin implements Addin {

  private final JCheckBox enableJrebelCheckbox = new JCheckBox(MsgProvider.getMsg("toolbar.enable.jrebel"));

  public void initialize() {
    // Runs first so the adapter is installed before the debugger, runner and license steps that
    // follow.
    JDeveloperClientAdapter.init();
    DebuggerSupport.activate();
    JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());

    new LicenseChecker().checkLicense();
  }

  private void addEnableJrebelCheckboxToToolbar() {
    RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();

    enableJrebelCheckbox.addActionListener(new EnableJrebelActionListener());
    // The initial checked state comes from the stored preference, and the listener writes every
    // later toggle back to it.
    enableJrebelCheckbox.setSelected(rebelProperties.isJrebelEnabled());
    Ide.getToolbar().add(enableJrebelCheckbox, findEnableJrebelCheckboxIndex());
  }

  /**
   * Returns the index of the first Box.Filler so the checkbox is inserted just before it. For
   * example, a filler at index 7 gives 7 and moves the filler to 8. With no filler the result is
   * 0, the front of the toolbar.
   */
  private int findEnableJrebelCheckboxIndex() {
    Component[] components = Ide.getToolbar().getComponents();
    int idx = 0;
    for (int i = 0; i < components.length; i++) {
      Component component = components[i];
      if (component instanceof Box.Filler) {
        idx = i;
        break;
      }
    }
    return idx;
  }

  class EnableJrebelActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();
      // Stores the checkbox state in the preferences on each toggle and logs the new value.
      rebelProperties.setJrebelEnabled(enableJrebelCheckbox.isSelected());
      Logger.debug("Enabling JRebel: " + enableJrebelCheckbox.isSelected());
    }
  }

}
