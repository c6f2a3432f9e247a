/*
 * Reads reporting settings from JVM system properties, with typed getters that fall back to a
 * caller's default when a property is absent or unparsable. useTestStorage combines two
 * properties: any profile other than production, or the test-storage flag, sends metrics to a test
 * project.
 */
package org.zeroturnaround.javarebel.reporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration holder for metrics sending over system properties.
 */
public class SysPropConf {

    private static final Logger log = LoggerFactory.getLogger("SysPropConf");
    public static final String PROPERTY_REBEL_PROFILE = "rebel.profile";
    public static final String PROPERTY_REBEL_METRICS_TEST = "rebel.metrics.use_test_storage";

    /**
     * Are we allowed to use the test metrics endpoint as defined by the "rebel.metrics.use_test_storage" system property, or "production" enum value of the "rebel.profile" system property?
     */
    public static boolean useTestStorage() {
        // An unset profile counts as production, so only an explicit different value such as
        // "staging" or "local" switches storage here.
        String profile = getString(PROPERTY_REBEL_PROFILE, EnvironmentId.PRODUCTION);
        // Comparison is exact and case-sensitive, so "Production" is treated as non-production and
        // turns test storage on.
        if (!profile.equals(EnvironmentId.PRODUCTION)) {
            log.info("Configured environment is not production. Implying JRebel test metrics property. All metrics will be redirected to a test project.");
            return true;
        }

        // Reached only for the production profile; the flag is read with toBoolean, so a missing
        // flag means false.
        if (getBoolean(PROPERTY_REBEL_METRICS_TEST)) {
            log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
            return true;
        }

        return false;
    }

    public static String getProperty(String property) {
        return System.getProperty(property);
    }

    public static String getString(String property, String defVal) {
        String value = getProperty(property);
        if (value == null) {
            return defVal;
        }
        return value;
    }

    /**
     * Integer.parseInt does not trim, so " 5" or "abc" both fall back to defVal, just like an
     * unset property.
     */
    public static int getInteger(String property, int defVal) {
        String value = getProperty(property);
        if (value == null) {
            return defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exc) {
            // ignore
        }
        return defVal;
    }

    public static long getLong(String property, long defVal) {
        String value = getProperty(property);
        if (value == null) {
            return defVal;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exc) {
            // ignore
        }
        return defVal;
    }

    /**
     * An unset property yields false, since toBoolean treats null as false.
     */
    public static boolean getBoolean(String property) {
        return toBoolean(getProperty(property));
    }

    /**
     * The default applies only when the property is missing; any set value other than "true" gives
     * false, so "yes" with default true returns false.
     */
    public static boolean getBooleanOrDefault(String property, boolean defaultValue) {
        String value = getProperty(property);

        if (value == null) {
            return defaultValue;
        }
        return getBoolean(property);
    }

    /**
     * Trims and ignores case, so " TRUE " is true; null reaches equalsIgnoreCase unchanged and
     * yields false.
     */
    private static boolean toBoolean(String value) {
        if (value != null) {
            value = value.trim();
        }
        return "true".equalsIgnoreCase(value);
    }

    public static class EnvironmentId {
        public static final String LOCAL = "local";
        public static final String PRODUCTION = "production";
        public static final String STAGING = "staging";
    }
}
