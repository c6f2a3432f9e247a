/*
 * Keeps, for each outgoing destination, a proxy provider and the context it came from, and shares
 * three process-wide holders for the licensing, Mixpanel and generic destinations. The shared
 * holders are built lazily the first time a static getter or triggerAllSave touches
 * InstanceHolder. They are built by the initializer that ProxyInitializerFactory supplies.
 * triggerSave asks the provider which proxy serves the destination URL and writes that host into
 * preferences through PreferencesProxyProvider, logging rather than throwing on failure.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.PreferencesProxyProvider;
import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.ProxySource.Context;
import com.talnolio.http.proxy.ProxySource.Destination;
import com.talnolio.http.proxy.impl.ProxyInitializerFactory;

import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpProxyHolder {
    private static final Logger log = LoggerFactory.getLogger(HttpProxyHolder.class);
    
    private final Destination destination;
    private final ProxyProvider proxy;
    private final Context source;

    /**
     * Initialization-on-demand holder: the JVM runs createInstance once, on first access, and
     * publishes INSTANCE to every thread. If createInstance throws, class initialization fails and
     * every later call to the getters fails too.
     */
    private static final class InstanceHolder {

        private static final ProxyHolderInstances INSTANCE = createInstance();

        private static ProxyHolderInstances createInstance() {
            // Called only for its initialization side effect
            ProxySelector.getDefault();

            // Fetched only after the default selector has been touched, so the three holders are
            // created after that setup.
            final ProxyInitializer initializer = ProxyInitializerFactory.getInstance();
            log.info("Using initializer for proxy creations: {}", initializer);

            final HttpProxyHolder licensing = initializer.create(Destination.LICENSING);
            final HttpProxyHolder mixpanel = initializer.create(Destination.MIXPANEL);
            final HttpProxyHolder generic = initializer.create(Destination.GENERIC);

            return new ProxyHolderInstances(licensing, mixpanel, generic);
        }
    }

    private static final class ProxyHolderInstances {

        private final HttpProxyHolder licensing;
        private final HttpProxyHolder mixpanel;
        private final HttpProxyHolder generic;

        ProxyHolderInstances(final HttpProxyHolder licensing, final HttpProxyHolder mixpanel,
                final HttpProxyHolder generic) {
            this.licensing = licensing;
            this.mixpanel = mixpanel;
            this.generic = generic;
        }

        /**
         * Order is licensing, Mixpanel, generic, which is also the order triggerAllSave saves them
         * in.
         */
        List<HttpProxyHolder> all() {
            return Arrays.asList(licensing, mixpanel, generic);
        }
    }

    public HttpProxyHolder(final Destination destination, final ProxyProvider proxy, final Context source) {
        this.destination = destination;
        this.proxy = proxy;
        this.source = source;
    }

    public static HttpProxyHolder getLicensingInstance() {
        return InstanceHolder.INSTANCE.licensing;
    }

    public static HttpProxyHolder getMixpanelInstance() {
        return InstanceHolder.INSTANCE.mixpanel;
    }

    public static HttpProxyHolder getGenericInstance() {
        return InstanceHolder.INSTANCE.generic;
    }

    public ProxyProvider getProxy() {
        return proxy;
    }

    /**
     * Looked up on each call from the stored context and destination rather than cached.
     */
    public ProxySource getSource() {
        return ProxySource.getByContextAndDestination(source, destination);
    }
    
    /**
     * Lookup and save failures are caught inside each triggerSave, so one failing destination does
     * not stop the others.
     */
    public static void triggerAllSave() {
        for (HttpProxyHolder proxy: InstanceHolder.INSTANCE.all()) {
            proxy.triggerSave();
        }
    }

    public void triggerSave() {
        final String urlStr = destination.getUrl();
        log.debug("Trigger save proxy settings for {}", urlStr);
        // A destination with a null or empty URL has nothing to resolve a proxy for, so no
        // settings are written for it.
        if (urlStr == null || urlStr.isEmpty()) {
            log.debug("No {} URL - Disabled forwarding proxy properties!", destination.metricsName);
            return;
        }

        // URI.create rejects a malformed URL with IllegalArgumentException; that is caught here
        // along with any provider or preference failure and only logged.
        try {
            final HttpHost server = proxy.getProxyFor(URI.create(urlStr));
            log.info("Save {} proxy settings from {} to preferences: {}",
                    destination.metricsName, proxy.getClass(), server);
            PreferencesProxyProvider.saveProxySettings(server, destination);
        }
        catch (final Exception e) {
            log.error("Error saving proxy settings to preferences", e);
        }
    }
}
