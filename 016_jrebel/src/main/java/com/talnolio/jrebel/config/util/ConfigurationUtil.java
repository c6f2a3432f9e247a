/*
 * Locates the JRebel agent jar shipped inside the IDE and reads licensing and preference data for
 * the extension. The embedded jar path is built by appending a fixed relative path to the
 * oracle.home system property. getJrebelJar turns that path into a File that must exist, and
 * getLicenseInfo hands that jar to the JRebel client to obtain licensing.
 * getConfiguredJrebelJarPath chooses between the embedded path and a user-entered path from
 * RebelIdePreferences, which getRebelIdePreferences builds from the IDE's global Preferences.
 * Missing settings yield null after an error is logged, while a computed path to an absent file
 * raises FileNotFoundException.
 */
package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.ide.config.Preferences;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public final class ConfigurationUtil {
    public static final String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";
    
    private static final String ORACLE_HOME_PROPERTY = "oracle.home";
    private static final String JREBEL_JAR_PATH = "/jdev/extensions/jr-ide-jdeveloper/jrebel.jar";
    
    /**
     * Returns null when oracle.home is unset, and propagates FileNotFoundException when the path
     * is known but the jar is missing.
     */
    public static JRebelLicensing getLicenseInfo() throws FileNotFoundException {
        final File jarFile = getJrebelJar();
        if (jarFile == null)
            return null;
        
        final JRebel jrebel = new JRebel(jarFile);
        final JRebelConfiguration jrebelConfig = JRebelConfiguration.getDefault();
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        // Licensing is requested with the default configuration and the IDE environment string
        // that the client adapter reports under rebel.env.ide.
        return jrebel.getLicensing(jrebelConfig, settings.getProperty("rebel.env.ide"));
    }
    
    public static File getJrebelJar() throws FileNotFoundException {
        final String jrebelJarPath = getEmbeddedJrebelJarPath();
        if (jrebelJarPath == null)
            return null;
        
        final File file = new File(jrebelJarPath);
        if (!file.exists())
            throw new FileNotFoundException("Embedded jrebel.jar file does not exist: " + file.getAbsolutePath());
        
        return file;
    }

    
    public static String getConfiguredJrebelJarPath(final RebelIdePreferences rebelProperties) {
        if (rebelProperties.isUseEmbeddedJrebel())
            return getEmbeddedJrebelJarPath();
        else {
            final String jrebelJarPath = rebelProperties.getJrebelJarPath();
            // A path that is empty or only whitespace counts as unset, so it is logged and
            // reported as null rather than returned.
            if (jrebelJarPath.trim().length() == 0) {
                Logger.error("No JRebel jar specified");
                return null;
            }
            return jrebelJarPath;
        }
    }
    
    public static String getEmbeddedJrebelJarPath() {
        final String oracleHome = System.getProperty(ORACLE_HOME_PROPERTY);
        if (oracleHome == null || oracleHome.trim().length() == 0) {
            Logger.error("'oracle.home' system property not defined");
            // When oracle.home is missing, every system property is written to the error log, so
            // the log shows what the running IDE did define.
            Properties props = System.getProperties();
            for (Object propName : props.keySet())
                Logger.error("Property: " + propName + ": " + props.get(propName));
            return null;
        }
        // No separator is inserted: an oracle.home of /opt/jdev gives
        // /opt/jdev/jdev/extensions/jr-ide-jdeveloper/jrebel.jar.
        return oracleHome + JREBEL_JAR_PATH;
    }
    
    public static RebelIdePreferences getRebelIdePreferences() {
        final Preferences preferences = Preferences.getPreferences();
        return RebelIdePreferences.getInstance(preferences);
    }
}
