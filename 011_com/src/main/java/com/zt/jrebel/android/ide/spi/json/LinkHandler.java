/*
 * Two-value enum held in the handler field of IdeMessageData.
 */
package com.zt.jrebel.android.ide.spi.json;

public enum LinkHandler {
    BROWSER,
    FEEDBACK
}
