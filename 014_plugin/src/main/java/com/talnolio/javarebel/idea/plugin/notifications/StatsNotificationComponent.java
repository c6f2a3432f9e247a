package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * Once a day, tells how many hours of redeploys JRebel has saved (the agent's statistics), when notifications are on.
 */
public class StatsNotificationComponent implements ApplicationComponent {

    private static final long UPDATE_INTERVAL = 86400000L; // 24*60*60*1000
    private final RebelStats stats = new RebelStats();
    private Timer timer;

    public static StatsNotificationComponent getInstance() {
        return ApplicationManager.getApplication().getComponent(StatsNotificationComponent.class);
    }

    @Override
    public void initComponent() {
        startOrStopNotifications(JRebelSettingsComponent.getInstance().getState());
    }

    @Override
    public void disposeComponent() {
        startOrStopNotifications(new JRebelSettings() {
            public boolean getNotifications() {
                return false;
            }
        });
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "JRebel Stats Notifications";
    }

    public synchronized void startOrStopNotifications(JRebelSettings settings) {
        if (timer != null) timer.cancel();
        timer = null;
        if (!settings.getNotifications()) return;
        timer = new Timer("JRebel stats notifications", true);
        timer.schedule(new TimerTask() {
            public void run() {
                showStats();
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL);
    }

    void showStats() {
        try {
            stats.totalRedeployCount = MetricsStatisticsProvider.getInstance().getTotalRedeployCount(System.currentTimeMillis());
            int hours = stats.hoursSaved();
            if (hours > 0) {
                stats.lastPopupAt = System.currentTimeMillis();
                PopupManager.create().setText("JRebel has saved you about <b>" + hours + " hours</b> of redeploys.").execute();
            }
        } catch (Exception e) {
            RebelLog.warning(e);
        }
    }
}
