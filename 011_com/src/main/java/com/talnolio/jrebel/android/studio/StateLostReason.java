/*
 * Marker interface with no methods, implemented by RestartType's constants.
 */
package com.talnolio.jrebel.android.studio;

public interface StateLostReason {

}
