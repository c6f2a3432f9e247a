package com.talnolio.jrebel.android.studio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SignatureMatcherTest {

  @Test
  void aLeaseMatchesOnlyWithTheServersSignatureOverItsFields() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair keys = generator.generateKeyPair();
    Base64.Encoder base64 = Base64.getEncoder();
    Signer signer = new RsaSigner(base64.encodeToString(keys.getPrivate().getEncoded()), base64.encodeToString(keys.getPublic().getEncoded()));
    String signature = base64.encodeToString(signer.sign("42;JRebel for Android;ada;false".getBytes(StandardCharsets.UTF_8)));
    Gson gson = new Gson();
    Matcher matcher = MatcherFactory.createMatcher(signer);
    assertTrue(matcher.matches(gson.fromJson("{licenseId:'42',productName:'JRebel for Android',owner:'ada',signature:'" + signature + "'}", Activation.class)));
    assertFalse(matcher.matches(gson.fromJson("{licenseId:'42',productName:'JRebel for Android',owner:'eve',signature:'" + signature + "'}", Activation.class)));
  }
}
