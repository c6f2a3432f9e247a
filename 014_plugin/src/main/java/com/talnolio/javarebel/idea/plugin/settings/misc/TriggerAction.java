/*
 * Base class for work run by TriggerBuffer. It carries a volatile pending flag and the callback to
 * fire.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

public abstract class TriggerAction {
    private volatile boolean scheduled;

    protected void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    protected boolean getScheduled() {
        return scheduled;
    }

    public abstract void onTrigger();
}
