/*
 * Immutable carrier of a title, a body and a LinkHandler value. It has no null checks, so any
 * field may be null.
 */
package com.zt.jrebel.android.ide.spi.json;

public class IdeMessageData {
    public final String title;
    public final String body;
    public final LinkHandler handler;

    public IdeMessageData(String title, String body, LinkHandler handler) {
        this.title = title;
        this.body = body;
        this.handler = handler;
    }
}
