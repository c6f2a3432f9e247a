/*
 * Wraps a Substance font set and returns each of its fonts enlarged by a fixed number of points,
 * keeping name and style.
 */
package com.talnolio.jrebel.conf.gui.util;

import javax.swing.plaf.FontUIResource;

import org.jvnet.substance.fonts.FontSet;

class IncreasedFontSet implements FontSet {
    
    private final FontSet fontSet;
    /**
     * Added to every font size; a negative value would shrink the fonts.
     */
    private final int sizeIncrease;
    
    public IncreasedFontSet(FontSet delegate, int sizeIncrease) {
        this.fontSet = delegate;
        this.sizeIncrease = sizeIncrease;
    }
    
    public FontUIResource getControlFont() {
        return increase(fontSet.getControlFont());
    }
    
    public FontUIResource getMenuFont() {
        return increase(fontSet.getMenuFont());
    }
    
    public FontUIResource getMessageFont() {
        return increase(fontSet.getMessageFont());
    }
    
    public FontUIResource getSmallFont() {
        return increase(fontSet.getSmallFont());
    }
    
    public FontUIResource getTitleFont() {
        return increase(fontSet.getTitleFont());
    }
    
    public FontUIResource getWindowTitleFont() {
        return increase(fontSet.getWindowTitleFont());
    }
    
    /**
     * Builds a new resource rather than changing the delegate's font; an 11-point font with an
     * increase of 1 becomes 12 points.
     */
    private FontUIResource increase(FontUIResource f) {
        return new FontUIResource(f.getFontName(), f.getStyle(), f.getSize() + sizeIncrease);
    }
}
