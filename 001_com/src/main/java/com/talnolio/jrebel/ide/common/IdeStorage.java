/*
 * Abstract string key-value store in which subclasses supply getString and setString. Every other
 * method here is built on those two. It keeps a format version under a fixed key and hands out
 * typed property wrappers, each bound to this storage with a key and a default value.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;

public abstract class IdeStorage {
    public static final String KEY_FORMAT_VERSION = "com.talnolio.jrebel.FormatVersion";
    public static final String KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS = "com.talnolio.jrebel.remoting.SyncOnBuild";
    public static final String KEY_DELETE_UNINDEXED_FILES = "com.talnolio.jrebel.remoting.DeleteUnindexedFiles";

    public abstract String getString(String key);

    public abstract void setString(String key, String value);

    @NotNull
    public Version getFormatVersion() {
        String currentVersionString = getString(KEY_FORMAT_VERSION);
        if (currentVersionString != null) {
            // The stored text is parsed as a Version, so it must be in a form the Version
            // constructor accepts.
            return new Version(currentVersionString);
        } else {
            // returning a default version because no version is stored
            return new Version("0.0.0");
        }
    }

    public void setFormatVersion(@NotNull Version version) {
        // Stored as the version's string form so getFormatVersion can parse it back.
        setString(KEY_FORMAT_VERSION, version.toString());
    }

    /**
     * Each call creates a new wrapper with no caching. Two wrappers for the same key share only
     * the underlying stored string, so a value set through one is seen by the other.
     */
    @NotNull
    public StorageProperty<Boolean> getBooleanProperty(@NotNull String key, boolean defaultValue) {
        return new BooleanProperty(key, defaultValue, this);
    }

    @NotNull
    public StorageProperty<String> getStringProperty(@NotNull String key, String defaultValue) {
        return new StringProperty(key, defaultValue, this);
    }

    @NotNull
    public StorageProperty<Integer> getIntegerProperty(@NotNull String key, int defaultValue) {
        return new IntegerProperty(key, defaultValue, this);
    }

    @NotNull
    public StorageProperty<Long> getLongProperty(@NotNull String key, long defaultValue) {
        return new LongProperty(key, defaultValue, this);
    }
}
