/*
 * Process-wide holder for the current IDE instance, which lists modules and keeps its settings in
 * an IdeStorage. setInstance must run before any getInstance call, since getInstance throws
 * IllegalStateException while nothing is set. Both accessors synchronize on the class.
 */
package com.talnolio.jrebel.ide.common;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class IdeInstance {
    private static final String KEY_NO_EXTERNAL_AUTOCONVERT = "com.talnolio.jrebel.NoExternalAutoconvert";
    /**
     * Read only through the synchronized accessors; a later setInstance replaces the earlier
     * instance for all callers.
     */
    protected static volatile IdeInstance instance;
    private final IdeStorage storage;

    protected IdeInstance(@NotNull IdeStorage storage) {
        this.storage = storage;
    }

    @NotNull
    public static synchronized IdeInstance getInstance() {
        if (instance == null) {
            throw new IllegalStateException("IdeInstance not initialized");
        }
        return instance;
    }

    public static synchronized void setInstance(@NotNull IdeInstance newInstance) {
        instance = newInstance;
    }

    public abstract List<IdeModule> getModules();

    /**
     * Read through a Boolean storage property with default false, so an unset key means
     * autoconvert stays enabled.
     */
    public boolean isExternalAutoconvertDisabled() {
        return storage().getBooleanProperty(KEY_NO_EXTERNAL_AUTOCONVERT, false).get();
    }

    public void setExternalAutoconvertDisabled(boolean disabled) {
        storage().getBooleanProperty(KEY_NO_EXTERNAL_AUTOCONVERT, false).set(disabled);
    }

    @NotNull
    public final IdeStorage storage() {
        return storage;
    }
}
