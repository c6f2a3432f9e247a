package com.talnolio.jrebel.android;

import com.google.gson.Gson;

/**
 * The Gson that reads the agent's status and error files.
 */
public final class JsonMapper {
    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }
}
