/*
 * Resolves the active environment once, when the class is initialized, and keeps it in a static
 * field. The profile name comes from rebel.profile and defaults to production. It is lowercased
 * and then accepted if it is local, staging or production, or if any property key starts with
 * rebel.profile.NAME. Built-in names get default URLs, and rebel.profile.NAME.headless.url and
 * rebel.profile.NAME.zeroturnaround_com.url override them. If either URL ends up null, the
 * settings are logged and resolution throws.
 */
package com.talnolio.javarebel.conf;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConf {
    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConf.class);

    /**
     * Resolved during class initialization, so a RuntimeException from resolveActiveEnvironment
     * reaches the first caller as ExceptionInInitializerError, and the class cannot be used
     * afterwards.
     */
    private static final Environment ACTIVE_ENVIRONMENT = resolveActiveEnvironment();

    public static Environment getActiveEnvironment() {
        return ACTIVE_ENVIRONMENT;
    }


    private static String validateAndNormalizeEnvironmentName(String testEnvName) {
        // Locale.US keeps the lowercasing independent of the default locale, so PRODUCTION becomes
        // production even under Turkish rules.
        String envName = testEnvName.toLowerCase(Locale.US);
        // A custom name such as qa passes only if some key like rebel.profile.qa.headless.url
        // exists; the error message keeps the original spelling.
        boolean testEnvExists = Arrays.asList("local", "staging", "production").contains(envName)
                || RebelConf.getPropertyManager()
                .getPropertyResolver()
                .getProperties()
                .keySet()
                .stream()
                .map(Object::toString)
                .anyMatch(e -> e.startsWith("rebel.profile." + envName + "."));

        if (testEnvExists) {
            return envName;
        } else {
            throw new RuntimeException("No such environment: " + testEnvName);
        }
    }

    private static Environment resolveActiveEnvironment() {
        PropertyManager propertyManager = RebelConf.getPropertyManager();

        String testEnvConfiguredName = propertyManager.getString("rebel.profile", "production");
        // If the manager returns null despite the default, no environment is built and
        // getActiveEnvironment returns null.
        if (testEnvConfiguredName == null) {
            return null;
        }

        String environmentName = validateAndNormalizeEnvironmentName(testEnvConfiguredName);

        String defaultHeadlessUrl;
        String defaultZeroturnaroundComUrl;
        switch (environmentName) {
            case "local":
                defaultHeadlessUrl = "http://api-local.product.example";
                defaultZeroturnaroundComUrl = "http://web-local.product.example";
                break;
            case "staging":
                defaultHeadlessUrl = "http://api-staging.product.example";
                defaultZeroturnaroundComUrl = "http://web-staging.product.example";
                break;
            case "production":
                defaultHeadlessUrl = "http://api.product.example";
                defaultZeroturnaroundComUrl = "http://web.product.example";
                break;
            // Custom profiles have no defaults, so both URL properties must be set explicitly for
            // them.
            default:
                defaultHeadlessUrl = null;
                defaultZeroturnaroundComUrl = null;
        }

        String propertyHeadless = formatPropertyNameForEnvironment(environmentName, "headless.url");
        String propertyZeroturnaround = formatPropertyNameForEnvironment(environmentName, "zeroturnaround_com.url");

        String headlessUrl = propertyManager.getString(propertyHeadless, defaultHeadlessUrl);
        String zeroturnaroundComUrl = propertyManager.getString(propertyZeroturnaround, defaultZeroturnaroundComUrl);

        // For example, profile qa with only rebel.profile.qa.headless.url set leaves
        // zeroturnaroundComUrl null, so all three settings are logged before the exception.
        if (headlessUrl == null || zeroturnaroundComUrl == null) {
            LOG.error("Selected environment is partially configured.");
            LOG.error("{}={}", "rebel.profile", environmentName);
            LOG.error("{}={}", propertyHeadless, headlessUrl);
            LOG.error("{}={}", propertyZeroturnaround, zeroturnaroundComUrl);
            throw new RuntimeException("Invalid test environment configuration");
        } else {
            return new Environment(environmentName, headlessUrl, zeroturnaroundComUrl);
        }
    }


    /**
     * For example, staging and headless.url give rebel.profile.staging.headless.url.
     */
    private static String formatPropertyNameForEnvironment(String envName, String propertySuffix) {
        return "rebel.profile." + envName + "." + propertySuffix;
    }
}
