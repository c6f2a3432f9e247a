package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A simple selector for the trial and complete licence activation forms.
 */
public class ActivationTabs implements ActivationPage<ActivationStatus> {
    /**
     * May be null. licensePage is required, because every method dereferences it without a check.
     */
    private final ActivationPage<ActivationStatus> trialPage;
    private final ActivationPage<ActivationStatus> licensePage;
    private final JTabbedPane tabs;

    public ActivationTabs(Theme theme, ActivationPage<ActivationStatus> trialPage, ActivationPage<ActivationStatus> licensePage) {
        this.trialPage = trialPage;
        this.licensePage = licensePage;

        tabs = theme.getTabbedPane();

        // Without a trial page, the license tab is the only tab, at index 0.
        if (trialPage != null) {
            tabs.addTab("Try for free", trialPage.getComponent());
        }

        // Only the license page is wrapped to a width of 400. The trial page is added as it is.
        tabs.addTab("I have a license", UiFactory.wrapWithWidth(licensePage.getComponent(), 400));
    }

    /**
     * Toggle the tabs and propagate the busy state to the pages.
     * @param busy true if form controls and activation tabs have to be disabled
     */
    @Override
    public void setBusy(boolean busy, Activator.ActivationMethod type) {
        // Disables tab switching while busy, so the user cannot leave a page during an activation.
        tabs.setEnabled(!busy);
        if (trialPage != null) {
            trialPage.setBusy(busy, type);
        }
        licensePage.setBusy(busy, type);
    }

    // Propagate update
    @Override
    public void update(ActivationStatus status) {
        if (trialPage != null) {
            trialPage.update(status);
        }
        licensePage.update(status);
    }

    @Override
    public JComponent getComponent() {
        return tabs;
    }

    /**
     * Select one of the tabs if available.
     * @param offset zero-based index of the tab
     */
    public void selectTab(int offset) {
        // With a trial page, offset is passed through unchanged, and JTabbedPane throws for any
        // index outside the tabs other than -1. Without one, offset is ignored and the only tab is
        // selected.
        if (trialPage != null) {
            tabs.setSelectedIndex(offset);
        } else {
            tabs.setSelectedIndex(0);
        }
    }
}
