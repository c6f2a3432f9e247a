/*
 * Wraps one long-poll event; the package-private no-arg constructor leaves event null, which
 * toString prints as "null".
 */
package com.zt.jrebel.android.http.longpoll;

public class LongPollReply<T>  {

    public final T event;

    public LongPollReply(T r) { this.event = r; }

    LongPollReply() {
        this.event = null;
    }

    @Override public String toString() {
        return String.valueOf(event);
    }
}
