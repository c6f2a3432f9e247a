/*
 * Severity levels for a tooltip. Every Tooltip holds one of these, never null.
 */
package com.zt.jrebel.android.ide.spi.json;

public enum TooltipType {
    INFO,
    WARNING,
    ERROR
}
