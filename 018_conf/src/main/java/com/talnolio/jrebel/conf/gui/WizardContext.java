package com.talnolio.jrebel.conf.gui;

/**
 * Wizard context.
 * 
 */
public interface WizardContext extends Helper {

    /**
     * @return Navigation context.
     */
    public NavigationContext getNavigation();

    /**
     * Finish configuration and close wizard.
     */
    public void finsih();

    /**
     * Cancel configuration and close wizard.
     */
    public void cancel();

}
