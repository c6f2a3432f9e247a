/*
 * Picks the JRebel agent jar the IDE should use, from the stored IDE preferences, and exposes the
 * client's licensing singleton. getConfiguredJRebel reads the agent selection. OTHER builds the
 * agent from the user's external jar path. Any other selection uses the jar bundled under the
 * Oracle home directory, found through a system property whose name VersionSupport gives. A
 * missing or blank property is reported on the JRebel console, which is then opened, and an
 * IllegalStateException is thrown.
 */
package com.talnolio.jrebel.ide.jdev.config.util;

import com.talnolio.jrebel.ide.jdev.VersionSupport;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.io.File;

import oracle.ide.config.Preferences;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public final class ConfigurationUtil {

    public static final String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";

    public static JRebelLicensing getLicensing() {
        return JRebelLicensing.getInstance(); // JRebelLicensingCLI (006) stays out: the client's licensing stands for it
    }

    public static JRebel getConfiguredJRebel(RebelIdePreferences rebelProperties) throws InvalidExternalAgentException {
        // Every selection except OTHER, GRIFFIN included, ends in the default branch and so uses
        // the bundled jar.
        switch (rebelProperties.getAgentSelection()) {
            case OTHER:
                try {
                    return new JRebel(new File(rebelProperties.getExternalJRebelJarPath()));
                } catch (Exception e) { //NOSONAR
                    throw new InvalidExternalAgentException("Couldn't look up external agent on path " + rebelProperties.getExternalJRebelJarPath(), e);
                }
            case GRIFFIN:
            default:
                return getGriffinJRebelJar();
        }
    }

    public static JRebel getConfiguredJRebel() throws InvalidExternalAgentException {
        // Reads the preferences fresh from the IDE's global Preferences on each call; nothing is
        // cached here.
        return getConfiguredJRebel(getRebelIdePreferences());
    }

    public static RebelIdePreferences getRebelIdePreferences() {
        final Preferences preferences = Preferences.getPreferences();
        return RebelIdePreferences.getInstance(preferences);
    }

    public static JRebel getGriffinJRebelJar() {
        // The home directory and the relative jar path are joined by plain string concatenation,
        // with no separator added between them.
        return new JRebel(new File(getOracleHomeDir() + VersionSupport.getInstance().getGriffinJarPath()));
    }

    private static String getOracleHomeDir() {
        final String property = VersionSupport.getInstance().getOracleHomeProperty();
        // trimToNull maps both an unset property and an all-whitespace value to null, so a value
        // of spaces counts as not defined.
        final String oracleHome = StringUtils.trimToNull(System.getProperty(property));
        if (oracleHome == null) {
            final String errorMessage = "'" + property + "' system property not defined";
            // The message goes to the console, and the console is opened, before throwing, so the
            // user sees the cause in the IDE and not only in the exception.
            JRebelConsole.getInstance().error(errorMessage);
            JRebelConsole.getInstance().openConsole();
            throw new IllegalStateException(errorMessage);
        }
        return oracleHome;
    }


}
