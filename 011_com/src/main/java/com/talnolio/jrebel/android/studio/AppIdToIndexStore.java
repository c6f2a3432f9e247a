package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

/**
 * Provides index value (unique number) of the given app id.
 */
public interface AppIdToIndexStore {

    /**
     * Returns index (unique number) of the given application.
     *
     * @return index (unique number) of the application.
     */
    long getOrAssignIndex(String applicationInstanceId, Path pluginInstanceId) throws InterruptedException, TimeoutException, IOException;
}
