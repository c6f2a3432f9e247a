package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds one shared Gson, built once when the class initializes. It adds MetricsTypeAdapterFactory
 * and TooltipAdapterFactory to Gson's defaults.
 */
public class GsonProvider2 {
    public final static Gson GSON;

    private static Gson createGson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new MetricsTypeAdapterFactory());
        gsonBuilder.registerTypeAdapterFactory(new TooltipAdapterFactory());
        return gsonBuilder.create();
    }

    static {
        GSON = createGson();
    }
}
