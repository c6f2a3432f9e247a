package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version of this plug-in that the trial messages and the metrics name: read from the manifest of the jar that
 * holds the plug-in (none when it runs from a directory of classes).
 */
public class TrialSettingsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TrialSettingsProvider.class);

    public static final JRebelVersion currentVersion = readCurrentVersion();

    private static JRebelVersion readCurrentVersion() {
        try {
            return ManifestVersionReader.readVersion(
                new File(TrialSettingsProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            LOG.debug("No plug-in jar manifest to read the version from", e);
            return new JRebelVersion("", "");
        }
    }
}
