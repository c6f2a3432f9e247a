/*
 * Abstract base for actions that flip a state: toggle calls onDeSelect when isSelected is true and
 * onSelect otherwise, and update sets the selected icon while the state is selected. The icon is
 * loaded once in the constructor from getIconPath, and an empty ImageIcon is used when the
 * resource is missing.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.net.URL;

import javax.swing.ImageIcon;

abstract class ToggleAction extends AnAction {

    abstract void onSelect(AnActionEvent e);

    abstract void onDeSelect(AnActionEvent e);

    abstract boolean isSelected(AnActionEvent e);

    // TODO Delete icons or leave as example how to add new icons from the resources
    private final ImageIcon icon;

    protected String getIconPath() {
        return "/icons/selected.png";
    }

    private final ImageIcon getSelectedIcon() {
        return icon;
    }

    /**
     * getIconPath is called from the constructor, before subclass fields are set, so an override
     * must not depend on subclass instance fields.
     */
    public ToggleAction() {
        icon = createImageIcon(getIconPath());
    }

    public final void actionPerformed(AnActionEvent e) {
        toggle(e);
    }

    public final void toggle(AnActionEvent e) {
        if (isSelected(e)) {
            onDeSelect(e);
        } else {
            onSelect(e);
        }
    }

    public void update(AnActionEvent e) {
        if (isSelected(e)) {
            e.getPresentation().setIcon(getSelectedIcon());
        }
    }

    protected ImageIcon createImageIcon(String path) {
        // getClass() is the runtime subclass, but the leading slash makes the path resolve from
        // the classpath root rather than the subclass's package.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            RebelLog.warning("Couldn't find file: " + path);
            return new ImageIcon();
        }
    }
}
