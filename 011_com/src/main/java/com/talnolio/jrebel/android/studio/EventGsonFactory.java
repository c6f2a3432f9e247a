/*
 * Marker base type for Gson adapter factories that handle the event classes.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.TypeAdapterFactory;

public abstract class EventGsonFactory implements TypeAdapterFactory {
}
