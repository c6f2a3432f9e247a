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
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener.UID;

/**
 * A notification is ordered for scheduling by nextShowTime and is identified by its UID.
 */
public final class Notification implements Delayed {

  /**
   * The builder is single-use. Once send() succeeds, every method guarded by assertNotCompleted
   * throws IllegalStateException.
   */
  public static class Builder {

    private final UserNotifications context;
    private final Repeat repeat;
    private final Area area;
    private final Level level;

    /**
     * The UID is fixed when the builder is created. send() returns it, and the notification takes
     * it as its own UID.
     */
    private final String uid = UUID.randomUUID().toString();
    private final Properties properties = new Properties();
    private final AtomicBoolean completed = new AtomicBoolean();

    private MessageProducer messageProducer;
    private UserNotificationCondition condition;

    /**
     * The defaults are first show after 1 s, repeat after 1 s, visible for 3 min, and fadeoff
     * starting at 30 s.
     */
    private long delayBeforeFirstShowInMilliseconds = 1000;
    private long delayBeforeRecurringShowInMilliseconds = 1000;
    private long timeToShowInMilliseconds = TimeUnit.MINUTES.toMillis(3);
    private long timeToStartFadeoff = TimeUnit.SECONDS.toMillis(30);

    private final List<UserNotificationEventListener> stateListeners = new ArrayList<UserNotificationEventListener>();
    private boolean isDisplayBehaviourSet = false;

    private NotificationType notificationType;
    private final Map<UID, NotificationLinkListener> linkListenerMap = new HashMap<>();

    /**
     * Null repeat, area or level fall back to ONCE, UNDEFINED and UNDEFINED.
     */
    private Builder(@NotNull UserNotifications context, Repeat repeat, Area area, Level level) {
      this.context = context;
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
     * Associate notification with zero delay before first show-up.
     *
     * @return Current builder for fluent configuring.
     */
    public Builder immediate() {
      assertNotCompleted();

      return setDelayBeforeFirstShow(0);
    }

    /**
     * Associate notification to be shown with specific delay before first show-up.
     *
     * @param milliseconds Time to wait before initial show-up.
     * @return Current builder for fluent configuring.
     */
    public Builder setDelayBeforeFirstShow(long milliseconds) {
      assertNotCompleted();

      // Negative values are clamped, so -500 becomes 0. The same applies to every other timing
      // setter.
      this.delayBeforeFirstShowInMilliseconds = Math.max(0, milliseconds);

      return this;
    }

    /**
     * Associate notification to be shown with specific delay before next show-up (if necessary).
     *
     * @param milliseconds Time to wait before recurring show-up.
     * @return Current builder for fluent configuring.
     */
    public Builder setDelayBeforeRecurringShow(long milliseconds) {
      assertNotCompleted();

      this.delayBeforeRecurringShowInMilliseconds = Math.max(0, milliseconds);

      return this;
    }

    /**
     * Sets the time, which the notification should be visible.
     *
     * @param milliseconds Amount of time to show the notification.
     * @return Current builder for fluent configuring.
     */
    public Builder setTimeToShowInMilliseconds(long milliseconds) {
      assertNotCompleted();

      this.timeToShowInMilliseconds = Math.max(0, milliseconds);

      return this;
    }

    /**
     * Associate notification with a long show time, a long fadeoff and a recurring show after three hours.
     *
     * @param condition Condition, under which the notification is able to be shown again.
     * @return Current builder for fluent configuring.
     */
    public Builder setUnavoidable(UserNotificationCondition condition) {
      assertNotCompleted();
      // setUnavoidable and asShortNotification are mutually exclusive, and each may be called only
      // once. Plain timing setters called afterwards still override the values they set.
      assertDisplayBehaviourUninitialized();

      this.isDisplayBehaviourSet = true;
      // This sets show time to 13 min, fadeoff start to 3 min and the recurring delay to 3 h.
      return setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
          .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))                    // fadeoff time to 3 mins
          .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3))
          .setCondition(condition);
    }

    /**
     * Associate notification with a short show time of ten seconds.
     *
     * @return Current builder for fluent configuring.
     */
    public Builder asShortNotification() {
      assertNotCompleted();
      assertDisplayBehaviourUninitialized();

      this.isDisplayBehaviourSet = true;

      return setTimeToShowInMilliseconds(TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Sets the fadeoff animation time.
     *
     * @param milliseconds Amount of time needed to perform the graphical fadeoff.
     */
    public Builder setTimeToStartFadeoff(long milliseconds) {
      assertNotCompleted();

      this.timeToStartFadeoff = Math.max(0, milliseconds);

      return this;
    }

    /**
     * Associate notification with callback object, which receives a state notifications.
     *
     * @param listener The object which will be notified.
     * @return Current builder for fluent configuring.
     */
    public Builder addStateListener(@NotNull UserNotificationEventListener listener) {
      assertNotCompleted();

      stateListeners.add(listener);

      return this;
    }

    /**
     * Associate notification with condition.
     *
     * @param condition Notification might be shown and displayed only if this condition is true.
     * @return Current builder for fluent configuring.
     */
    public Builder setCondition(@NotNull UserNotificationCondition condition) {
      assertNotCompleted();

      this.condition = condition;

      return this;
    }

    /**
     * Associate notification with custom message producer.
     *
     * @param producer Message producing algorithm.
     * @return Current builder for fluent configuring.
     */
    public Builder setMessage(@NotNull MessageProducer producer) {
      assertNotCompleted();

      this.messageProducer = producer;

      return this;
    }

    /**
     * Associate notification with custom properties.
     *
     * @param key Unique key identifier.
     * @param value Custom string value.
     * @return Current builder for fluent configuring.
     */
    public Builder addProperty(@NotNull String key, @NotNull String value) {
      assertNotCompleted();

      // A duplicate key is rejected instead of silently replacing the earlier value.
      if (properties.containsKey(key)) {
        throw new IllegalArgumentException("key '" + key + "' is already defined");
      }

      properties.setProperty(key, value);

      return this;
    }

    public Builder addLinkListener(@NotNull UID uid, @NotNull NotificationLinkListener listener) {
      linkListenerMap.put(uid, listener);
      return this;
    }

    public Builder setType(NotificationType notificationType) {
      assertNotCompleted();

      // The type can be set only once. Passing null leaves it unset, so a later call is still
      // allowed.
      if (this.notificationType != null) {
        throw new IllegalStateException("NotificationType has already been set to " + this.notificationType);
      }

      this.notificationType = notificationType;

      return this;
    }

    /**
     * Finishes the building of notification so it can be displayed.
     *
     * @return String UID of finalized notification.
     */
    public String send() {
      assertNotCompleted();

      final MessageProducer defaultProducer = context.getDefaultMessageProducer();
      // This check runs before the builder is marked completed, so a failed send leaves the
      // builder reusable.
      if (this.messageProducer == null && defaultProducer == null) {
        throw new IllegalStateException("There is not any defined message producer");
      }

      // compareAndSet lets exactly one concurrent send create and register the notification. Any
      // other caller throws.
      if (completed.compareAndSet(false, true)) {
        // The context default producer is read at send time, not when the builder was made.
        this.messageProducer = this.messageProducer == null ? defaultProducer : this.messageProducer;
        Notification notification = new Notification(this);
        context.addNotification(notification);

        return this.uid;
      }
      else {
        throw new IllegalStateException("Builder already completed");
      }
    }
  }

  private final String messageUID;
  private final AtomicInteger showCounter = new AtomicInteger(0);
  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final MessageProducer messageProducer;
  private final Properties properties;
  private final long delayBeforeFirstShow;
  private final long delayBeforeRecurringShow;
  private final long timeToShowInMilliseconds;
  private final long timeToStartFadeoff;
  private final UserNotificationCondition condition;
  private final UserNotifications context;
  private final UserNotificationEventListener[] stateListeners;
  private final NotificationType notificationType;
  private final Map<String, NotificationLinkListener> linkListenerMap = new HashMap<>();

  private long nextShowTime;

  private Notification(Builder builder) {
    // The listener list is snapshotted into an array. The properties object is the builder's own
    // instance.
    this.stateListeners = builder.stateListeners.toArray(new UserNotificationEventListener[0]);
    this.condition = builder.condition;
    this.context = builder.context;

    this.messageUID = builder.uid;
    this.area = builder.area;
    this.repeat = builder.repeat;
    this.level = builder.level;
    this.messageProducer = builder.messageProducer;
    this.properties = builder.properties;

    this.delayBeforeFirstShow = builder.delayBeforeFirstShowInMilliseconds;
    this.delayBeforeRecurringShow = builder.delayBeforeRecurringShowInMilliseconds;
    this.timeToShowInMilliseconds = builder.timeToShowInMilliseconds;
    this.timeToStartFadeoff = builder.timeToStartFadeoff;

    // The first show is scheduled relative to send(), not to builder creation.
    this.nextShowTime = System.currentTimeMillis() + this.delayBeforeFirstShow;

    this.notificationType = builder.notificationType;

    // Link listeners are re-keyed by the string from getUid(), which is what getLinkListenerMap
    // exposes.
    for(Map.Entry<UID, NotificationLinkListener> entry : builder.linkListenerMap.entrySet()) {
      this.linkListenerMap.put(entry.getKey().getUid(), entry.getValue());
    }
  }

  UserNotifications getContext() {
    return this.context;
  }

  /**
   * This reschedules the next show to now plus the recurring delay.
   */
  void restoreDelayTime() {
    this.nextShowTime = System.currentTimeMillis() + this.delayBeforeRecurringShow;
  }

  public String getUID() {
    return this.messageUID;
  }

  public Repeat getRepeat() {
    return this.repeat;
  }

  public Area getArea() {
    return this.area;
  }

  public Level getLevel() {
    return this.level;
  }

  public long getDelayBeforeRecurringShowInMilliseconds() {
    return this.delayBeforeRecurringShow;
  }

  public long getTimeToShowInMilliseconds() {
    return this.timeToShowInMilliseconds;
  }

  public long getTimeToStartFadeoff() {
    return this.timeToStartFadeoff;
  }

  public String getProperty(String key) {
    return getProperty(key, null);
  }

  public String getProperty(@NotNull String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public int getShowCounter() {
    return this.showCounter.get();
  }

  /**
   * Returns the value before incrementing, so the first call returns 0.
   */
  int incShowCounter() {
    return this.showCounter.getAndIncrement();
  }

  UserNotificationCondition getCondition() {
    return this.condition;
  }

  UserNotificationEventListener[] getStateListeners() {
    return this.stateListeners;
  }

  public String getMessage(boolean extendedVersion) {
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

  /**
   * part is the notification's area.
   */
  static Builder makeBuilder(UserNotifications notifications, Repeat repeat, Area part, Level level) {
    return new Builder(notifications, repeat, part, level);
  }

  @Override
  public long getDelay(@NotNull TimeUnit unit) {
    long now = System.currentTimeMillis();
    // Once due, the result is -1 whatever the unit.
    if (now >= this.nextShowTime) {
      return -1l;
    }
    else {
      // Not yet due: report a constant short delay so conditions get rechecked periodically.
      return unit.convert(300, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public int hashCode() {
    // The hash uses the UID only. Equal notifications share a UID, so this stays consistent with
    // equals.
    return messageUID.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    Notification that = (Notification)(obj);
    // Both the UID and the identical producer instance must match for equality.
    return this.messageUID.equals(that.messageUID) && this.messageProducer == that.messageProducer;
  }

  private static int compare(long x, long y) {
    return (x < y) ? -1 : ((x == y) ? 0 : 1);
  }

  @Override
  public int compareTo(@NotNull Delayed obj) {
    if (this == obj) return 0;

    if (obj instanceof Notification) {
      Notification that = (Notification)(obj);
      // Two different notifications with the same nextShowTime compare as 0 without being equal.
      return compare(this.nextShowTime, that.nextShowTime);
    }

    return -1;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("Notification [")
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
