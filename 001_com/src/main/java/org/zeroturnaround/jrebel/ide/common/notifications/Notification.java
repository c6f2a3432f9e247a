/*
 * Builds and represents a scheduled user notification. A Builder, made through makeBuilder,
 * gathers timing, listeners, properties, link listeners and a message producer. Its send() marks
 * the builder completed, falls back to the context's default producer, builds a Notification and
 * passes it to the context with addNotification. The Notification keeps a mutable next show time:
 * the constructor sets it to now plus the first-show delay, and restoreDelayTime moves it to now
 * plus the recurring delay. Through the Delayed interface it reports only whether that time has
 * passed, and it orders itself against other notifications by that time.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener.UID;

/**
 * The notification itself, created by {@link UserNotifications} itself.
 */
public final class Notification implements Delayed {

    /**
     * Settings for one notification. Mutators that call assertNotCompleted throw
     * IllegalStateException once send() has completed the builder, so one builder yields at most
     * one Notification.
     */
    public static class Builder {

        private final UserNotifications context;
        private final Repeat repeat;
        private final Area area;
        private final Level level;
        /**
         * Generated when the builder is created, so it is fixed before send() and is the value
         * send() returns; Notification hashing and equality rest on it.
         */
        private final String uid = UUID.randomUUID().toString();
        private final Properties properties = new Properties();
        /**
         * An AtomicBoolean, so that two threads calling send() at once cannot both create a
         * notification; only one compareAndSet in send() can succeed.
         */
        private final AtomicBoolean completed = new AtomicBoolean();

        private MessageProducer messageProducer;
        private UserNotificationCondition condition;
        /**
         * Defaults are a first show after 1000 ms, recurring shows 1000 ms apart, display for 3
         * minutes (180000 ms) and fade-off starting after 30 seconds (30000 ms).
         */
        private long delayBeforeFirstShowInMilliseconds = 1000;
        private long delayBeforeRecurringShowInMilliseconds = 1000;
        private long timeToShowInMilliseconds = TimeUnit.MINUTES.toMillis(3);
        private long timeToStartFadeoff = TimeUnit.SECONDS.toMillis(30);
        private final List<UserNotificationEventListener> stateListeners = new ArrayList<>();
        /**
         * Makes setUnavoidable and asShortNotification exclusive: whichever runs second throws.
         * Individual setters called afterwards can still change the values those two set.
         */
        private boolean isDisplayBehaviourSet = false;
        private NotificationType notificationType;
        /**
         * Keyed by UID objects here; the Notification constructor rekeys each entry by the UID's
         * getUid() string.
         */
        private final Map<UID, NotificationLinkListener> linkListenerMap = new HashMap<>();

        private Builder(@NotNull final UserNotifications context,
                        final Repeat repeat, final Area area,
                        final Level level) {
            this.context = context;
            // Null arguments fall back to ONCE and UNDEFINED, so the Notification's @NotNull
            // repeat, area and level fields always hold a value.
            this.repeat = repeat == null ? Repeat.ONCE : repeat;
            this.area = area == null ? Area.UNDEFINED : area;
            this.level = level == null ? Level.UNDEFINED : level;
        }

        private void assertNotCompleted() {
            if (completed.get()) {
                throw new IllegalStateException("Builder already completed");
            }
        }

        private void assertDisplayBehaviourUninitialized() {
            if (isDisplayBehaviourSet) {
                throw new IllegalStateException("displayBehaviour is already set");
            }
        }

        /**
         * Shortcut for {@code setDelayBeforeFirstShow(0)}.
         */
        public Builder immediate() {
            assertNotCompleted();
            setDelayBeforeFirstShow(0);

            return this;
        }

        /**
         * How long to delay the first show of this notification.
         */
        public Builder setDelayBeforeFirstShow(final long milliseconds) {
            assertNotCompleted();
            // Negative values are clamped to 0. For example, -500 becomes 0, so nextShowTime
            // equals the creation time and the notification is due at once.
            this.delayBeforeFirstShowInMilliseconds = Math.max(0, milliseconds);

            return this;
        }

        /**
         * How long to delay recurring shows.
         */
        public Builder setDelayBeforeRecurringShow(final long milliseconds) {
            assertNotCompleted();
            this.delayBeforeRecurringShowInMilliseconds = Math.max(0, milliseconds);

            return this;
        }

        public Builder setTimeToShowInMilliseconds(final long milliseconds) {
            assertNotCompleted();
            // Uses the same clamping as the delay setters; 0 is accepted as a display time.
            this.timeToShowInMilliseconds = Math.max(0, milliseconds);

            return this;
        }

        /**
         * Shows the notification for 13 minutes, starts fading it off after 3 minutes
         * and delays recurring shows by 3 hours.
         */
        public Builder setUnavoidable() {
            assertNotCompleted();
            // Checked before the flag is set, so a rejected call leaves the builder unchanged.
            assertDisplayBehaviourUninitialized();
            isDisplayBehaviourSet = true;

            // Sets display to 780000 ms, fade-off to 180000 ms and the recurring delay to 10800000
            // ms; each chained setter re-checks completion.
            return setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
                    .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
                    .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3));
        }

        /**
         * Shows the notification for 10 seconds.
         */
        public Builder asShortNotification() {
            assertNotCompleted();
            assertDisplayBehaviourUninitialized();
            isDisplayBehaviourSet = true;

            // Sets only a 10000 ms display; the fade-off and recurring delay keep their current
            // values.
            return setTimeToShowInMilliseconds(10000);
        }

        /**
         * How long to give the user time to decide what to do with the notification.
         */
        public Builder setTimeToStartFadeoff(final long milliseconds) {
            assertNotCompleted();
            this.timeToStartFadeoff = Math.max(0, milliseconds);

            return this;
        }

        public Builder addStateListener(@NotNull final UserNotificationEventListener listener) {
            assertNotCompleted();
            stateListeners.add(listener);

            return this;
        }

        public Builder setCondition(@NotNull final UserNotificationCondition condition) {
            assertNotCompleted();
            this.condition = condition;

            return this;
        }

        /**
         * If not set, the context's default message producer is used.
         */
        public Builder setMessage(@NotNull final MessageProducer producer) {
            assertNotCompleted();
            this.messageProducer = producer;

            return this;
        }

        public Builder addProperty(@NotNull final String key, @NotNull final String value) {
            assertNotCompleted();

            // Duplicate keys are rejected rather than overwritten: adding key "a" twice throws
            // IllegalArgumentException on the second call.
            if (properties.containsKey(key)) {
                throw new IllegalArgumentException("key '" + key + "' is already defined");
            }
            properties.setProperty(key, value);

            return this;
        }

        /**
         * Shortcut for {@code addLinkListener(uid, listener, false)}
         */
        public Builder addLinkListener(@NotNull final UID uid, @NotNull final NotificationLinkListener listener) {
            return addLinkListener(uid, listener, false);
        }

        /**
         * Adds a notificationLinkListener associated with the uid.
         *
         * @param closeOnClick Close notification when the link is clicked. Default: false
         */
        public Builder addLinkListener(@NotNull final UID uid,
                                       @NotNull final NotificationLinkListener listener,
                                       final boolean closeOnClick) {
            // With closeOnClick the listener is wrapped in CloseOnClickLinkListener. A second call
            // with the same uid replaces the earlier entry in the map.
            NotificationLinkListener actualListener = closeOnClick
                    ? new NotificationLinkListener.CloseOnClickLinkListener(listener)
                    : listener;
            linkListenerMap.put(uid, actualListener);

            return this;
        }

        public Builder setType(final NotificationType notificationType) {
            assertNotCompleted();
            // Once a non-null type is set, any further call throws, even with the same value.
            if (this.notificationType != null) {
                throw new IllegalStateException("NotificationType has already been set to " + this.notificationType);
            }
            this.notificationType = notificationType;
            return this;
        }

        /**
         * @return generated notification uid
         */
        public String send() {
            assertNotCompleted();

            final MessageProducer defaultProducer = context.getDefaultMessageProducer();
            // Checked before the builder is completed, so after this failure the builder is still
            // usable and the caller can call setMessage and send again.
            if (messageProducer == null && defaultProducer == null) {
                throw new IllegalStateException("There is not any defined message producer");
            }

            // Only the thread that flips completed from false to true builds and registers the
            // notification; a concurrent loser falls through to the throw below.
            if (completed.compareAndSet(false, true)) {
                // The producer is resolved here, so the Notification's messageProducer field is
                // never null.
                messageProducer = messageProducer == null ? defaultProducer : messageProducer;

                final Notification notification = new Notification(this);
                context.addNotification(notification);

                return uid;
            }

            throw new IllegalStateException("Builder already completed");
        }

    }

    /**
     * Counts shows; incShowCounter returns the value it held before the increment.
     */
    @NotNull
    private final AtomicInteger showCounter = new AtomicInteger(0);

    @NotNull
    private final UserNotifications context;

    @NotNull
    private final String messageUID;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final MessageProducer messageProducer;

    @Nullable
    private final UserNotificationCondition condition;

    @NotNull
    private final Repeat repeat;

    @NotNull
    private final Area area;

    @NotNull
    private final Level level;

    private final long delayBeforeFirstShow;

    private final long delayBeforeRecurringShow;

    private final long timeToShowInMilliseconds;

    private final long timeToStartFadeoff;

    @NotNull
    private final Properties properties;

    @NotNull
    private final UserNotificationEventListener[] stateListeners;

    private final NotificationType notificationType;

    /**
     * Keys are UID strings copied from the builder in the constructor; getLinkListenerMap returns
     * this map itself.
     */
    private final Map<String, NotificationLinkListener> linkListenerMap = new HashMap<>();


    /**
     * Not final and not synchronized. It starts at the creation time plus the first delay,
     * restoreDelayTime rewrites it, and getDelay and compareTo read it.
     */
    private long nextShowTime;

    private Notification(@NotNull final Builder builder) {
        this.stateListeners = builder.stateListeners.toArray(new UserNotificationEventListener[0]);
        this.condition = builder.condition;
        this.context = builder.context;
        this.messageUID = builder.uid;
        this.area = builder.area;
        this.repeat = builder.repeat;
        this.level = builder.level;
        this.messageProducer = builder.messageProducer;
        // The builder's Properties instance is taken over, not copied. addProperty on that builder
        // throws after send(), so the builder cannot change it any more.
        this.properties = builder.properties;
        this.delayBeforeFirstShow = builder.delayBeforeFirstShowInMilliseconds;
        this.delayBeforeRecurringShow = builder.delayBeforeRecurringShowInMilliseconds;
        this.timeToShowInMilliseconds = builder.timeToShowInMilliseconds;
        this.timeToStartFadeoff = builder.timeToStartFadeoff;
        // Based on wall-clock time: with the default 1000 ms first delay and creation at time T,
        // the notification is due at T+1000.
        this.nextShowTime = System.currentTimeMillis() + delayBeforeFirstShow;
        this.notificationType = builder.notificationType;
        for (Map.Entry<UID, NotificationLinkListener> entry : builder.linkListenerMap.entrySet()) {
            this.linkListenerMap.put(entry.getKey().getUid(), entry.getValue());
        }
    }

    UserNotifications getContext() {
        return context;
    }

    void restoreDelayTime() {
        // Reschedules from the current time, not from the previous show time. A call at T with a
        // 3-hour recurring delay makes the notification due at T+10800000.
        nextShowTime = System.currentTimeMillis() + delayBeforeRecurringShow;
    }

    public String getUID() {
        return messageUID;
    }

    public Repeat getRepeat() {
        return repeat;
    }

    public Area getArea() {
        return area;
    }

    public Level getLevel() {
        return level;
    }

    public long getDelayBeforeRecurringShowInMilliseconds() {
        return delayBeforeRecurringShow;
    }

    public long getTimeToShowInMilliseconds() {
        return timeToShowInMilliseconds;
    }

    public long getTimeToStartFadeoff() {
        return timeToStartFadeoff;
    }

    public String getProperty(final String key) {
        return getProperty(key, null);
    }

    public String getProperty(@NotNull final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public int getShowCounter() {
        return showCounter.get();
    }

    int incShowCounter() {
        // For example, the first call returns 0 and leaves the counter at 1.
        return showCounter.getAndIncrement();
    }

    @Nullable
    UserNotificationCondition getCondition() {
        return condition;
    }

    UserNotificationEventListener[] getStateListeners() {
        return stateListeners;
    }

    public String getMessage(final boolean extendedVersion) {
        // The text is produced again on each call, passing the context, this notification and
        // whether the extended form is wanted.
        return messageProducer.produceMessage(context, this, extendedVersion);
    }

    public long getNextShowTime() {
        return nextShowTime;
    }

    public MessageProducer getMessageProducer() {
        return messageProducer;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Map<String, NotificationLinkListener> getLinkListenerMap() {
        return linkListenerMap;
    }

    static Builder makeBuilder(final UserNotifications notifications, final Repeat repeat, final Area part, final Level level) {
        return new Builder(notifications, repeat, part, level);
    }

    /**
     * Returns -1 once nextShowTime has passed, and otherwise a fixed 300 ms converted to the
     * requested unit rather than the real remaining time. With 5 s left, getDelay(MILLISECONDS)
     * gives 300, and getDelay(SECONDS) gives 0 because the conversion truncates.
     */
    @Override
    public long getDelay(@NotNull final TimeUnit unit) {
        long result;

        if (System.currentTimeMillis() >= nextShowTime) {
            result = -1;
        } else {
            result = unit.convert(300, TimeUnit.MILLISECONDS);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the uid, which agrees with equals, since equals requires equal uids.
        return messageUID.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Notification that = (Notification) obj;
        // Producers are compared by identity, so two notifications with the same uid but different
        // producer objects are unequal.
        return this.messageUID.equals(that.messageUID) && this.messageProducer == that.messageProducer;
    }

    private static int compare(final long x, final long y) {
        // Gives the same result as Long.compare: -1, 0 or 1.
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Orders by nextShowTime, earliest first; different notifications due at the same instant
     * compare as 0. Any other kind of Delayed always compares as -1, which puts this one first.
     */
    @Override
    public int compareTo(@NotNull final Delayed obj) {
        if (this == obj) {
            return 0;
        }

        if (obj instanceof Notification) {
            final Notification that = (Notification) obj;

            return compare(this.nextShowTime, that.nextShowTime);
        }

        return -1;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        // Includes the show count and delays, but not the properties, state listeners, condition,
        // display time or next show time.
        result
            .append("Notification [")
            .append("uid=").append(messageUID)
            .append(", repeat=").append(repeat)
            .append(", area=").append(area)
            .append(", level=").append(level)
            .append(", shown=").append(showCounter.get())
            .append(", firstDelay=").append(delayBeforeFirstShow)
            .append(", recurringDelay=").append(delayBeforeRecurringShow)
            .append(", payload=").append(messageProducer)
            .append(", notificationType=").append(notificationType)
            .append(", linkListenerMap=").append(linkListenerMap)
            .append(']');

        return result.toString();
    }

}
