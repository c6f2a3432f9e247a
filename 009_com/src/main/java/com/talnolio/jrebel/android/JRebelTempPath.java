package com.talnolio.jrebel.android;

/**
 * The device's temporary files of an app under JRebel: the pushed APK and the agent's status file.
 */
public final class JRebelTempPath {
    public final String path;
    public final String pathInApp;

    private JRebelTempPath(String path) {
        this.path = path;
        this.pathInApp = path;
    }

    public static JRebelTempPath forName(String packageName) {
        return new JRebelTempPath("/data/local/tmp/jrebel-" + packageName);
    }
}
