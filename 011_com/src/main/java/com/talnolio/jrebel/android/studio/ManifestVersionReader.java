/*
 * Opens a jar file and builds a JRebelVersion from two main manifest attributes:
 * Specification-Version as the version and Implementation-Version as the build date.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.version.JRebelVersion;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

public class ManifestVersionReader {
    public static JRebelVersion readVersion(File file) throws IOException {
        // The finally block closes the jar on success and on failure, and closeQuietly drops any
        // error raised while closing.
        JarFile jarFile = new JarFile(file);
        try {
            // The jar must carry a manifest. A missing attribute is passed on as null.
            Manifest manifest = jarFile.getManifest();
            Attributes value = manifest.getMainAttributes();
            String version = value.getValue(Attributes.Name.SPECIFICATION_VERSION);
            String buildDate = value.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

            return new JRebelVersion(version, buildDate);
        } finally {
            IOUtils.closeQuietly(jarFile);
        }
    }

}
