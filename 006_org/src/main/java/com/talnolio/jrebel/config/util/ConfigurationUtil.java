package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.util.JRebelConsole;

import java.io.File;

import oracle.ide.config.Preferences;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;

/**
 * Utility/convenience methods around JRebel configuration information.
 */
public final class ConfigurationUtil {

    /** Extension id of the JRebel JDeveloper extension */
    public final static String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";

    /**
     * Property name that tells where the Oracle Home directory is
     */
    private static final String ORACLE_HOME_PROPERTY = "oracle.home";

    /**
     * Path to the JRebel jar agent when using Griffin extension
     */
    private static final String GRIFFIN_JAR_PATH = "/jdev/extensions/jr-ide-jdeveloper/jrebel/jrebel.jar";

    /**
     * The default JRebel licensing instance
     */
    public static JRebelLicensing getLicensing() {
        // Returns a new licensing instance on every call; nothing is cached here.
        return new JRebelLicensingCLI();
    }

    /**
     * Gets the JRebel jar agent based on current user preferences
     * @see #getGriffinJRebelJar()
     * @see #getRebelIdePreferences()
     */
    public static JRebel getConfiguredJRebel(RebelIdePreferences rebelProperties) throws InvalidExternalAgentException {
        // Only OTHER uses the user-given jar path; every other selection falls through to the jar
        // bundled under the Oracle Home.
        switch (rebelProperties.getAgentSelection()){
            case OTHER:
                // Any failure building the agent, including a missing path, is rethrown with the
                // path in the message so callers see which path was rejected.
                try {
                    return new JRebel(new File(rebelProperties.getExternalJRebelJarPath()));
                } catch (Exception e) {
                    throw new InvalidExternalAgentException("Couldn't look up external agent on path " + rebelProperties.getExternalJRebelJarPath(), e);
                }
            default:
                return getGriffinJRebelJar();
        }
    }

    /**
     * Reads the current IDE preferences on every call, so a changed agent selection takes effect
     * on the next lookup.
     */
    public static JRebel getConfiguredJRebel() throws InvalidExternalAgentException {
        return getConfiguredJRebel(getRebelIdePreferences());
    }

    public static RebelIdePreferences getRebelIdePreferences(){
        Preferences preferences = Preferences.getPreferences();
        return RebelIdePreferences.getInstance(preferences);
    }

    /**
     * Returns the JRebel jar instance that Griffin uses to configure the runtime agent
     * @see #ORACLE_HOME_PROPERTY
     */
    public static JRebel getGriffinJRebelJar(){
        // The path constant starts with '/', so no separator is added: a home of "/opt/oracle"
        // gives "/opt/oracle/jdev/extensions/jr-ide-jdeveloper/jrebel/jrebel.jar". Throws
        // IllegalStateException when the home is not set.
        return new JRebel(new File(getOracleHomeDir() + GRIFFIN_JAR_PATH));
    }


    private static String getOracleHomeDir() {
        // A blank or whitespace-only property counts as not defined; otherwise surrounding
        // whitespace is trimmed off.
        String oracleHome = StringUtils.trimToNull(System.getProperty(ORACLE_HOME_PROPERTY));
        if (oracleHome == null) {
            String errorMessage = "'" + ORACLE_HOME_PROPERTY + "' system property not defined";
            // The error is written to the JRebel console and the console is opened before
            // throwing, so the user sees the reason.
            JRebelConsole.getInstance().error(errorMessage);
            JRebelConsole.getInstance().openConsole();
            throw new IllegalStateException(errorMessage);
        }
        return oracleHome;
    }
}
