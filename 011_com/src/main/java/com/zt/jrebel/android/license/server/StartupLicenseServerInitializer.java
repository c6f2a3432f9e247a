/*
 * Runs license activation at startup from the stored activation and a license server
 * configuration. The stored activation is wrapped together with the configured user email. A trial
 * result is installed as the holder's fallback license with no network call. Otherwise an
 * activation client is built from the product name, user email and OS account name, and online
 * activation is attempted with the configured retry count. Failures are logged at debug level and
 * rethrown unchanged.
 */
package com.zt.jrebel.android.license.server;

import com.talnolio.jrebel.android.studio.Activation;
import com.talnolio.jrebel.android.studio.ActivationClient;
import com.talnolio.jrebel.android.studio.ActivationStorage;
import com.talnolio.jrebel.android.studio.ClientConfig;
import com.talnolio.jrebel.android.studio.ClientInfo;
import com.talnolio.jrebel.android.studio.LeaseLicenseWrapper;
import com.talnolio.jrebel.android.studio.LicenseHolder;
import com.talnolio.jrebel.android.studio.LicenseServerConf;
import com.talnolio.jrebel.android.studio.LicenseServerManager;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupLicenseServerInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupLicenseServerInitializer.class);

    private final ClientConfig licenseServer;
    private final String productName;
    private final ActivationStorage licenseProvider;
    private final LicenseServerManager licenseActivator;
    private final LicenseHolder licenseManager;

    public StartupLicenseServerInitializer(ClientConfig licenseServer,
                                           String productName,
                                           ActivationStorage licenseProvider,
                                           LicenseServerManager licenseActivator,
                                           LicenseHolder licenseManager) {
        this.licenseServer = licenseServer;
        this.productName = productName;
        this.licenseProvider = licenseProvider;
        this.licenseActivator = licenseActivator;
        this.licenseManager = licenseManager;
    }

    /**
     * serverConf must be non-null, because its email is read before either branch runs.
     */
    public void activateOnStartup(LicenseServerConf serverConf) throws IOException, LicenseServerException {
        Activation activation = licenseProvider.getActivation();

        LicenseWrapper wrapper = new LeaseLicenseWrapper(serverConf.getUserEmail(), activation);
        // Trials skip the license server entirely and only become the fallback license.
        if (wrapper.isTrial()) {
            licenseManager.setFallbackLicense(wrapper);
        } else {
            ActivationClient client = LicenseServerManager.createClient(
                    serverConf, new ClientInfo(productName, serverConf.getUserEmail(), System.getProperty("user.name")), licenseServer);

            try {
                // Passes the retry count from licenseServer to activateOnline.
                licenseActivator.activateOnline(serverConf, client, licenseServer.getMaxRetries());
            } catch (IOException e) {
                LOGGER.debug("Failed to activate JRA with online License Server during startup because", e);
                throw e;
            } catch (LicenseServerException e) {
                LOGGER.debug("Failed to activate JRA with online License Server during startup because", e);
                throw e;
            }
        }

    }

}
