package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.Activator;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The licence wizard's steps, one shown at a time: licence information, activation, how it works.
 */
public class WizardPanel implements ActivationPage<ActivationStatus> {
    /**
     * Card names are the step indexes as strings, so selectTab(i) shows the i-th constructor
     * argument. The first step is shown initially, and CardLayout ignores a name it does not know.
     */
    private final ActivationPage<ActivationStatus>[] steps;
    private final CardLayout layout = new CardLayout();
    private final JPanel root = new JPanel(layout);

    @SafeVarargs
    public WizardPanel(Theme theme, ActivationPage<ActivationStatus>... steps) {
        this.steps = steps;
        for (int i = 0; i < steps.length; i++) {
            root.add(steps[i].getComponent(), String.valueOf(i));
        }
    }

    @Override
    public void setBusy(boolean busy, Activator.ActivationMethod method) {
        // Busy state and status go to every step, including hidden ones, so each is up to date
        // when it is shown.
        for (ActivationPage<ActivationStatus> step : steps) {
            step.setBusy(busy, method);
        }
    }

    @Override
    public void update(ActivationStatus status) {
        for (ActivationPage<ActivationStatus> step : steps) {
            step.update(status);
        }
    }

    @Override
    public JComponent getComponent() {
        return root;
    }

    /**
     * Show one of the steps.
     * @param offset zero-based index of the step
     */
    public void selectTab(int offset) {
        layout.show(root, String.valueOf(offset));
    }
}
