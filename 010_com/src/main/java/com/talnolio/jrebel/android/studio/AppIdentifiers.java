/*
 * Derives identifiers for a module's Android app from the application id of the main artifact,
 * which it finds through the module's Android facet. getApplicationId returns that id, or null
 * when there is none. getAppId appends the selected build variant as a path segment, so the result
 * can serve as a per-variant directory name. getUniqueId hashes the id together with the per-user
 * random id from the license component, which gives a value that stays the same for one user and
 * one app.
 */
package com.talnolio.jrebel.android.studio;

import com.android.builder.model.AndroidArtifact;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.android.facet.AndroidFacet;
import org.slf4j.Logger;

public class AppIdentifiers {
    private static final Logger logger = LogFactory.getLogger(AppIdentifiers.class);
    private static final BouncyCastleProvider provider = new BouncyCastleProvider();


    /**
     * Returns "" rather than null when no artifact exists, so callers can still build paths from
     * it. With a variant, the result is for example "com.example.app" + separator + "debug", which
     * becomes two nested directory levels on disk.
     */
    public static String getAppId(Module module) {
        AndroidArtifact artifact = findArtifact(module);
        if (artifact == null) return "";
        AndroidFacet facet = AndroidFacet.getInstance(module);
        String variant = VariantUtils.getSelectedVariantName(facet);
        if (facet != null && variant != null) {
            return artifact.getApplicationId() + File.separator + variant;
        } else {
            return artifact.getApplicationId();
        }
    }

    public static String getApplicationId(Module module) {
        AndroidArtifact artifact = findArtifact(module);
        if (artifact == null) return null;
        return artifact.getApplicationId();
    }

    public static String getUniqueId(Module module) {
        String applicationId = getApplicationId(module);
        return computeUniqueId(applicationId);
    }

    /**
     * Hashes the application id followed by the user's random id with SHA-256 and returns the
     * 32-byte digest as Base64 text. If applicationId is null, string concatenation hashes the
     * text "null" instead. Any exception from the lookup or the hashing is rethrown unchecked,
     * carrying only the original exception's text.
     */
    public static String computeUniqueId(String applicationId) {
        try {
            String userRandomId = JRebelApplicationComponent.getLicenseComponent().getUserRandomId();
            logger.debug("Calculating unique id for random user {} and app id {}.", userRandomId, applicationId);
            byte[] hashSource = MessageDigest.getInstance("SHA-256", provider).digest(
                (applicationId + userRandomId).getBytes(Charset.forName("UTF-8"))
            );
            return Base64.encodeBase64String(hashSource);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e.toString());
        }
    }

    private static AndroidArtifact findArtifact(Module module) {
        AndroidFacet facet = AndroidFacet.getInstance(module);
        if (facet == null) {
            logger.debug("Android facet not found.");
            return null;
        }
        return VariantUtils.getMainArtifact(facet);
    }

}
