/*
 * Central builder for balloon notifications. create returns a JRebelPopup whose setters return the
 * popup itself, and execute filters each request and queues it on one shared single-thread
 * executor. That worker builds the balloon, then hands display to the Swing event thread, anchored
 * at the bottom-right corner of the project's frame or of the first open frame. Static lastText
 * and lastTime are shared by all popups so that an identical text repeated within three seconds is
 * dropped.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.awt.Color;
import java.awt.Point;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

public class PopupManager {

    public static final Color BAD_COLOR = new Color(244, 203, 193);
    public static final Color GOOD_COLOR = new Color(200, 250, 15);

    private static final long PERIOD = 3000L; // 3 sec.
    /**
     * Shared by every popup, so balloons are built one at a time in the order they were requested.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Written only by checkForRepetitiveness and read by whichever thread calls execute.
     */
    private static volatile String lastText = "";
    private static volatile long lastTime = 0L;

    public static JRebelPopup create() {
        return new JRebelPopup(null);
    }

    public static JRebelPopup create(Project context) {
        return new JRebelPopup(context);
    }

    public static class JRebelPopup implements Runnable {

        private HyperlinkListener listener = new PopupListener();
        private String text = "No Message";
        private boolean showAlways = false;
        /**
         * Default fade-out time of 10 seconds.
         */
        private long milliseconds = 10000;
        private Color color = GOOD_COLOR;
        private Project context;
        private JBPopupListener balloonListener;

        public JRebelPopup setShowAlways() {
            showAlways = true;
            return this;
        }

        public JRebelPopup(Project context) {
            this.context = context;
        }

        public JRebelPopup setBalloonListener(JBPopupListener listener) {
            this.balloonListener = listener;
            return this;
        }

        public void execute() {
            // Popups are dropped while notifications are off in settings, unless setShowAlways was
            // called.
            if (!JRebelSettingsComponent.getInstance().getState().getNotifications() && !showAlways) return;
            if (!checkForRepetitiveness()) return;
            executor.execute(this);
        }

        private boolean checkForRepetitiveness() {
            // Example: the same text at t=0 and t=2000 ms is dropped, but at t=3500 ms it shows
            // again. A dropped repeat does not move lastTime, so the window runs from the last
            // popup that passed. Any different text always passes and becomes the new reference.
            if (lastText.equals(text) && lastTime > System.currentTimeMillis() - PERIOD) return false;
            lastTime = System.currentTimeMillis();
            // A null text never equals lastText, so it always passes and leaves the previous
            // reference in place; run later replaces the null with a fixed message.
            lastText = text == null ? lastText : text;
            return true;
        }

        public JRebelPopup setText(String text) {
            this.text = text;
            return this;
        }

        public JRebelPopup setColor(java.awt.Color color) {
            this.color = color;
            return this;
        }

        public JRebelPopup setBadColor() {
            setColor(BAD_COLOR);
            return this;
        }

        public JRebelPopup setDuration(long milliseconds) {
            this.milliseconds = milliseconds;
            return this;
        }

        public JRebelPopup setListener(HyperlinkListener listener) {
            this.listener = listener;
            return this;
        }

        public void run() {
            if (text == null) text = "Message missing.";
            JBPopupFactory factory = JBPopupFactory.getInstance();
            BalloonBuilder builder = factory.createHtmlTextBalloonBuilder(text, JRebelIcons.JREBEL_ICON_32x32, this.color,
                    listener);
            // The balloon stays until its fade time ends or the close button is pressed; outside
            // clicks, key presses and frame resizes do not hide it.
            final Balloon balloon = builder
                    .setFadeoutTime(milliseconds)
                    .setHideOnClickOutside(false)
                    .setHideOnKeyOutside(false)
                    .setHideOnFrameResize(false)
                    .setCloseButtonEnabled(true)
                    .setShowCallout(false).createBalloon();
            if (balloonListener != null) balloon.addListener(balloonListener);
            // Only the show step is posted to the Swing event thread; the balloon itself was built
            // on the executor thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        JFrame frame  = null;
                        if (context != null) {
                            frame = WindowManager.getInstance().getFrame(context);
                        } else {
                            IdeFrame[] frames = WindowManager.getInstance().getAllFrames();
                            if (frames.length > 0) {
                                // With no project given, the first frame's project is used; if
                                // that lookup throws, frame stays null and nothing is shown.
                                try {
                                    frame = WindowManager.getInstance().getFrame(frames[0].getProject());
                                } catch (Exception e) {
                                    RebelLog.debug("Not able to display notification");
                                }
                            }
                        }

                        if (frame != null) {
                            // Point (width, height) anchors the balloon at the frame's
                            // bottom-right corner, placed below that point.
                            balloon.show(new RelativePoint(frame, new Point(frame.getWidth(), frame.getHeight())), Balloon.Position.below);
                        }

                    } catch (NullPointerException ignore) {
                        // Falls back to writing the text to the log when frame lookup or display
                        // hits a null.
                        RebelLog.info(text);
                    }
                }
            });
        }
    }
}
