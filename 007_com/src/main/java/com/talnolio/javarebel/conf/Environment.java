/*
 * Immutable value built by EnvironmentConf, holding an environment's name and two base URLs;
 * getApiUrl is the only accessor that reads configuration, and it does so on every call rather
 * than storing the result.
 */
package com.talnolio.javarebel.conf;

public class Environment {
    private final String name;
    private final String headlessUrl;
    private final String zeroturnaroundComUrl;

    /**
     * Package-private, so only code in this package, such as EnvironmentConf, can create
     * instances.
     */
    Environment(String name, String headlessUrl, String zeroturnaroundComUrl) {
        this.name = name;
        this.headlessUrl = headlessUrl;
        this.zeroturnaroundComUrl = zeroturnaroundComUrl;
    }

    public String getName() {
        return name;
    }

    public String getHeadlessUrl() {
        return headlessUrl;
    }

    /** The environment's API URL (rebel.profile.NAME.api.url), else its headless URL. */
    public String getApiUrl() {
        return RebelConf.getString("rebel.profile." + name + ".api.url", headlessUrl);
    }

    public String getZeroturnaroundComUrl() {
        return zeroturnaroundComUrl;
    }
}
