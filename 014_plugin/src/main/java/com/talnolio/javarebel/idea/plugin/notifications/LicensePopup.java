/*
 * Builds a one-minute, bad-colored balloon telling the user the license is not activated, with a
 * link that opens the IDE settings dialog on the activation page. The constructor configures the
 * popup once; execute shows it. A balloon listener keeps a visible flag that callers read through
 * isVisible.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ex.IdeConfigurablesGroup;
import com.intellij.openapi.options.newEditor.OptionsEditor;
import com.intellij.openapi.options.newEditor.OptionsEditorDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.talnolio.javarebel.idea.plugin.settings.ActivationConfigurable;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LicensePopup {

    private boolean visible;

    private PopupManager.JRebelPopup popup;

    public LicensePopup(Project project) {
        this.popup = PopupManager.create(project);
        this.popup.setText("<b>Oops! Your copy of JRebel has not been activated yet!</b>" + getLicenseNotificationText());
        this.popup.setBadColor();
        // 60000 ms, so the balloon fades after one minute unless the user closes it sooner.
        this.popup.setDuration(60000);
        this.popup.setListener(new PopupListener(project));
        this.popup.setBalloonListener(new LicensePopupListener());
    }

    public void execute() {
        if (shouldShowLicenseNotification()) {
            popup.execute();
        }
    }

    private String getLicenseNotificationText() {
        // The empty href is enough, because the hyperlink listener reacts to any activated link
        // and never reads its target.
        return "<br/><br/><a href=\"\">Activate your license</a>";
    }

    private class PopupListener implements HyperlinkListener {

        private Project project;

        public PopupListener(Project project) {
            this.project = project;
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only ACTIVATED events open the dialog; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                final ConfigurableGroup[] group = new ConfigurableGroup[] {new IdeConfigurablesGroup()};
                final ActivationConfigurable activationConfigurable = new ActivationConfigurable();
                final OptionsEditorDialog dialog = new OptionsEditorDialog(project, group, "Activation");
                // The activation page is selected in a one-time callback that fires when the
                // dialog's content becomes showing, which happens after show is called below.
                new UiNotifyConnector.Once(dialog.getContentPane(), new Activatable.Adapter() {
                    @Override
                    public void showNotify() {
                        final OptionsEditor editor = (OptionsEditor)dialog.getData(OptionsEditor.KEY.getName());
                        editor.select(activationConfigurable);
                    }
                });
                dialog.show();
            }
        }
    }

    private class LicensePopupListener implements JBPopupListener {
        @Override
        public void beforeShown(LightweightWindowEvent event) {
            // Set by the balloon's own show and close events, so isVisible tracks the balloon
            // actually on screen rather than calls to execute.
            visible = true;
        }

        @Override
        public void onClosed(LightweightWindowEvent event) {
            visible = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    private boolean shouldShowLicenseNotification() {
        // Always true, so execute always passes the popup on; PopupManager may still drop it for
        // settings or repetition.
        return true;
    }
}
