package com.talnolio.jrebel.config.project;

import com.talnolio.jrebel.ide.jdev.config.project.EnableDisableJRebelProjectCommand;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.IdeAction;

/**
 * Listener for "JRebel" item which appears in navigation panel where all projects/files listed
 *  
 */
public class JRebelContextMenuListener implements ContextMenuListener {
  
  /**
   * Runs each time the context menu is about to show, so a new JRebel submenu is built on every
   * showing.
   */
  public void menuWillShow(ContextMenu contextMenu) {
    addProjectContextMenu(contextMenu);
  }
  
  /**
   * Adds the "JRebel" submenu with the enable/disable action for the JDeveloper project.
   * 
   * @param contextMenu The context menu
   */
  private void addProjectContextMenu(ContextMenu contextMenu) {
    JMenu jrebelMenu = contextMenu.createMenu("JRebel", 0F);
    jrebelMenu.setIcon(new ImageIcon(getClass().getResource("/icons/jrebel_16x16.png")));
    
    // The item shows whatever text the project controller last put on this shared action.
    jrebelMenu.add(contextMenu.createMenuItem(IdeAction.find(EnableDisableJRebelProjectCommand.actionId())));

    // The submenu is placed at weight 100 in the context menu.
    contextMenu.add(jrebelMenu, 100.0f);
  }
  
  /**
   * Returning false means this listener never handles the default action.
   */
  public boolean handleDefaultAction(Context context) {
    return false;
  }

  public void menuWillHide(ContextMenu contextmenu) {
  }

}
