/*
 * Holds the plug-in's licensing objects: a license manager, an activator for each way of
 * activating, a startup initializer for the license server, the activation configuration storage
 * and a per-user random id. create builds them all around a single IdeLicenseStore. Its
 * going-online and going-offline activators both call lease, which builds a client from the
 * server's current configuration and activates through LicenseServerManager. The static getters
 * reach the instance held by JRebelApplicationComponent, so they depend on that component having
 * created it.
 */
package com.talnolio.jrebel.android.studio.license;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.LicenseProduct;
import com.talnolio.jrebel.android.studio.ActivationClient;
import com.talnolio.jrebel.android.studio.ActivationData;
import com.talnolio.jrebel.android.studio.ActivationStorage;
import com.talnolio.jrebel.android.studio.ClientConfig;
import com.talnolio.jrebel.android.studio.ClientInfo;
import com.talnolio.jrebel.android.studio.DialogKind;
import com.talnolio.jrebel.android.studio.HomeLayout;
import com.talnolio.jrebel.android.studio.IdeLicenseStore;
import com.talnolio.jrebel.android.studio.LicenseChangeListener2;
import com.talnolio.jrebel.android.studio.LicenseFileActivator;
import com.talnolio.jrebel.android.studio.LicenseManagerImpl;
import com.talnolio.jrebel.android.studio.LicenseServerActivator;
import com.talnolio.jrebel.android.studio.LicenseServerDisablingActivator;
import com.talnolio.jrebel.android.studio.LicenseServerManager;
import com.talnolio.jrebel.android.studio.PropertyStore;
import com.talnolio.jrebel.android.studio.SignupActivator;
import com.talnolio.jrebel.android.studio.TrialSettingsProvider;
import com.talnolio.jrebel.android.studio.LicenseServerConf;
import com.zt.jrebel.android.license.ActivationConfigurationStorage;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.server.StartupLicenseServerInitializer;
import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;
import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseComponent {

    private final LicenseManager licenseManager;
    private final Activator<Path> fileActivator;
    private final Activator<ActivationData> signupActivator;
    private final Activator<ActivationData> localFreeActivator;
    private final Activator<LicenseServerConf> licenseServerActivator;
    private final StartupLicenseServerInitializer startupLicenseServerInitializer;
    private final Activator<Void> goOnlineActivator;
    private final Activator<Integer> goOfflineActivator;
    private final ActivationConfigurationStorage activationConfigurationStorage;
    private final String userRandomId;

    /**
     * The constructor only stores its arguments, while create builds and links them.
     */
    public LicenseComponent(LicenseManager licenseManager, Activator<Path> fileActivator, Activator<ActivationData> signupActivator, Activator<ActivationData> localFreeActivator,
                            Activator<LicenseServerConf> licenseServerActivator, StartupLicenseServerInitializer startupLicenseServerInitializer,
                            Activator<Void> goOnlineActivator, Activator<Integer> goOfflineActivator, ActivationConfigurationStorage activationConfigurationStorage,
                            String userRandomId) {
        this.licenseManager = licenseManager;
        this.fileActivator = fileActivator;
        this.signupActivator = signupActivator;
        this.localFreeActivator = localFreeActivator;
        this.licenseServerActivator = licenseServerActivator;
        this.startupLicenseServerInitializer = startupLicenseServerInitializer;
        this.goOnlineActivator = goOnlineActivator;
        this.goOfflineActivator = goOfflineActivator;
        this.activationConfigurationStorage = activationConfigurationStorage;
        this.userRandomId = userRandomId;
    }

    /**
     * Builds the plug-in's licensing: the license manager over the IDE's properties, and the activators of the license
     * dialogs (license file, sign-up for a trial or the free edition, license server online and offline); the listeners
     * hear the license changes. The
     * product's keys are not in the sources: no license or lease verifies.
     */
    public static LicenseComponent create(HomeLayout home, PropertyStore store, LicenseChangeListener2... listeners) {
        // A single IdeLicenseStore fills three roles in the manager and is also kept as the
        // activation configuration storage, so all of them read and write the same IDE properties.
        IdeLicenseStore licenseStore = new IdeLicenseStore(store);
        // The listeners are copied into a CopyOnWriteArrayList, so iterating them is unaffected by
        // concurrent changes to the list. The lambda argument always answers true.
        LicenseManagerImpl manager = new LicenseManagerImpl(licenseStore, licenseStore, licenseStore, () -> true, new CopyOnWriteArrayList<>(listeners));
        LicenseFileActivator fileActivator = new LicenseFileActivator(manager, licenseStore, home.getLicenseFile());
        // One ActivationStorage is shared by the server manager and the startup initializer, so
        // both work on the same lease records.
        ActivationStorage leases = new ActivationStorage();
        LicenseServerManager server = new LicenseServerManager(licenseStore, leases, manager);
        String product = LicenseProduct.JREBEL_ANDROID.getDisplayName();
        ClientConfig config = new ClientConfig() {
            public String getProduct() { return product; }
            public String getRebelVersion() { return TrialSettingsProvider.currentVersion.getVersion(); }
            // the product's key pair for the licence server is not in the sources: nothing is signed or verified
            public String getPublicKey() { return ""; }
            public String getPrivateKey() { return ""; }
            // The retry count of 2 is what lease passes to LicenseServerManager.activate.
            public int getMaxRetries() { return 2; }
            public int getRetryDelay() { return 1000; }
            public int getConnectTimeout() { return 10000; }
            public int getReadTimeout() { return 30000; }
        };
        // Going online calls lease with a null day count. Going offline passes the chosen number
        // of days, such as 7, unchanged to activate.
        Activator<Void> goOnline = new Activator<Void>() {
            public ActivationMethod getType() { return ActivationMethod.LICENSESERVER_GO_ONLINE; }
            public void activate(Void nothing, DialogKind dialogKind) throws ActivationException {
                lease(server, config, null);
            }
        };
        Activator<Integer> goOffline = new Activator<Integer>() {
            public ActivationMethod getType() { return ActivationMethod.LICENSESERVER_GO_OFFLINE; }
            public void activate(Integer days, DialogKind dialogKind) throws ActivationException {
                lease(server, config, days);
            }
        };
        // The id is generated and saved only when absent, so later runs read back the same value
        // and it is never null past this block.
        String userRandomId = store.getProperty("JRebelAndroidPlugin.UserRandomId");
        if (userRandomId == null) {
            userRandomId = UUID.randomUUID().toString();
            store.setProperty("JRebelAndroidPlugin.UserRandomId", userRandomId);
        }
        // The file activator is wrapped in LicenseServerDisablingActivator together with the
        // server manager. The trial and free sign-up activators both feed the same file activator
        // and differ only in their label.
        return new LicenseComponent(manager, new LicenseServerDisablingActivator<>(fileActivator, server),
            new SignupActivator("trial", fileActivator), new SignupActivator("free", fileActivator),
            new LicenseServerActivator(config, server, product),
            new StartupLicenseServerInitializer(config, product, leases, server, manager),
            goOnline, goOffline, licenseStore, userRandomId);
    }

    /**
     * The configuration is read at call time, so settings saved since create are used. The client
     * identifies the product, the configured e-mail and the operating system user name.
     */
    private static void lease(LicenseServerManager server, ClientConfig config, Integer offlineDays) throws ActivationException {
        LicenseServerConf conf = server.getConfiguration();
        try {
            ActivationClient client = LicenseServerManager.createClient(conf,
                new ClientInfo(config.getProduct(), conf.getUserEmail(), System.getProperty("user.name")), config);
            server.activate(conf, client, config.getMaxRetries(), offlineDays);
        } catch (IOException e) {
            throw new ActivationException(e);
        } catch (LicenseServerException e) {
            throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, e.getDisplayMessage());
        }
    }

    /**
     * Like every static getter here, this one goes through getInstance and returns the field of
     * whichever component the application component currently holds.
     */
    public static LicenseManager getLicenseManager() {
        return getInstance().licenseManager;
    }

    public static Activator<Path> getFileActivator() {
        return getInstance().fileActivator;
    }

    public static Activator<ActivationData> getSignupActivator() {
        return getInstance().signupActivator;
    }

    public static Activator<ActivationData> getLocalFreeActivator() {
        return getInstance().localFreeActivator;
    }

    public static Activator<LicenseServerConf> getLicenseServerActivator() {
        return getInstance().licenseServerActivator;
    }

    public static StartupLicenseServerInitializer getStartupLicenseServerInitializer() {
        return getInstance().startupLicenseServerInitializer;
    }

    public static Activator<Void> getGoOnlineActivator() {
        return getInstance().goOnlineActivator;
    }

    public static Activator<Integer> getGoOfflineActivator() {
        return getInstance().goOfflineActivator;
    }

    public static ActivationConfigurationStorage getActivationConfigurationStorage() {
        return getInstance().activationConfigurationStorage;
    }

    private static LicenseComponent getInstance() {
        return JRebelApplicationComponent.getLicenseComponent();
    }

    /**
     * Unlike the static getters, this reads the id from the instance it is called on.
     */
    public String getUserRandomId() {
        return userRandomId;
    }
}
