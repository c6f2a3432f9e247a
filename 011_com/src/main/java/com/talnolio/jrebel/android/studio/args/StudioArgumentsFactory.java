/*
 * Builds StudioArguments from two key-value sources: a jrebel.properties file in the project's
 * base directory, and JVM system properties. Entries in the file are looked up under the bare key.
 * System properties are looked up under the key with the jrebel.android. prefix. getArguments
 * refreshes the cached file contents first and then hands both lookups to PropertyResolver, while
 * fromSystemProperties uses system properties alone. The cached Properties object is shared across
 * calls and guarded by synchronizing on it.
 */
package com.talnolio.jrebel.android.studio.args;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.jrebel.android.studio.ArgumentsLoader;
import com.talnolio.jrebel.android.studio.PropertyResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioArgumentsFactory {


    static final Logger LOGGER = LoggerFactory.getLogger(StudioArgumentsFactory.class);
    /**
     * A source of project properties, reloaded only when changed.
     */
    private final Properties properties;
    /**
     * Last modification of project properties on disk.
     */
    private volatile long lastModificationStamp = Long.MIN_VALUE;

    private final Project project;


    /**
     * Needs no project. Each setting is read from jrebel.android.<key>, so the key debuggerPort
     * becomes the property jrebel.android.debuggerPort.
     */
    public static StudioArguments fromSystemProperties() {
        Function<Object, String> logger = ((Function<String, String>) System::getProperty)
                .compose(StudioArgumentsFactory::toSystemPropertyKey);
        return ArgumentsLoader.loader.load(logger::apply, StudioArguments.class);
    }

    public StudioArgumentsFactory(Project project) {
        this.project = project;
        this.properties = new Properties();
    }

    /**
     * The file is reloaded before every build, so edits to jrebel.properties take effect on the
     * next call. PropertyResolver decides how the file and system lookups are combined.
     */
    public StudioArguments getArguments() {
        reloadProperties();
        Function<Object, String> systemPropertyHandler = ((Function<String, String>) System::getProperty)
                .compose(StudioArgumentsFactory::toPropertyKey);
        PropertyResolver resolver = new PropertyResolver(
                properties::getProperty,
                systemPropertyHandler::apply
        );
        return ArgumentsLoader.loader.load(resolver, StudioArguments.class);
    }

    private void reloadProperties() {
        VirtualFile baseDir = project.getBaseDir();
        // With no base directory nothing is reloaded, and the previously cached entries stay in
        // use.
        if (baseDir == null) {
            return;
        }
        VirtualFile file = baseDir.findChild("jrebel.properties");
        synchronized (properties) {
            // A missing or deleted file empties the cache, so its old values stop applying.
            if (file == null || !file.exists()) {
                properties.clear();
                return;
            }
            long modificationStamp = file.getModificationStamp();
            // The file is read only when its stamp differs from the last one seen, and the initial
            // Long.MIN_VALUE forces a read on the first check. Clearing before the load keeps keys
            // removed from the file from surviving.
            if (lastModificationStamp != modificationStamp) {
                properties.clear();
                try (InputStream inputStream = file.getInputStream()) {
                    properties.load(inputStream);
                } catch (IOException e) {
                    LOGGER.debug("Failed reading project props from jrebel.properties", e);
                }
                // The stamp is recorded even when reading failed, so a failed file is not reread
                // until it changes again. Any entries loaded before the failure may remain.
                lastModificationStamp = modificationStamp;
            }
        }

    }

    /**
     * Both key functions add the same prefix, so the key test becomes jrebel.android.test.
     */
    private static String toPropertyKey(Object key) {
        return "jrebel.android." + key;
    }

    private static String toSystemPropertyKey(Object key) {
        return "jrebel.android." + key;
    }

}
