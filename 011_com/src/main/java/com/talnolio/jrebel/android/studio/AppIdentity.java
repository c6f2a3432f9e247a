/*
 * Derives a per-user identifier for an Android module's application. The module's Android facet
 * yields the main artifact and its application id, which is combined with the licence component's
 * user random id and then hashed. A module with no Android facet raises SyncRequiredException
 * before any hashing happens.
 */
package com.talnolio.jrebel.android.studio;

import com.android.builder.model.AndroidArtifact;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.android.facet.AndroidFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppIdentity {

    private final static Logger LOG = LoggerFactory.getLogger(AppIdentity.class);

    /**
     * One provider instance is shared by all digests, but each call gets its own MessageDigest, so
     * concurrent calls share no digest state.
     */
    private static final BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();

    public static String getApplicationId(Module module) throws SyncRequiredException {
        AndroidArtifact artifact = getAndroidArtifact(module);
        return artifact.getApplicationId();
    }

    public static String getUniqueAppId(Module module) throws SyncRequiredException {
        String applicationId = getApplicationId(module);
        return computeUniqueId(applicationId);
    }

    public static String computeUniqueId(String applicationId) {
        try {
            final String userRandomId = JRebelApplicationComponent.getLicenseComponent().getUserRandomId();
            LOG.debug("Calculating unique id for random user {} and app id {}.", userRandomId, applicationId);
            MessageDigest md = MessageDigest.getInstance("SHA-256", bouncyCastleProvider);
            // The string applicationId + userRandomId is encoded as UTF-8 and hashed to 32 bytes,
            // then Base64-encoded with padding into a 44-character result.
            return Base64.encodeBase64String(
                    md.digest((applicationId + userRandomId).getBytes(Charset.forName("UTF-8")))
            );
        } catch (Exception e) {
            // Any exception from the lookup, hashing or encoding is rethrown with only its
            // toString text, not as the cause.
            throw new UnsupportedOperationException(e.toString());
        }
    }

    private static AndroidArtifact getAndroidArtifact(Module module) throws SyncRequiredException {
        final AndroidFacet facet = AndroidFacet.getInstance(module);
        if (facet == null) {
            throw new SyncRequiredException();
        }
        return AppIdResolver.getMainArtifact(facet);
    }
}
