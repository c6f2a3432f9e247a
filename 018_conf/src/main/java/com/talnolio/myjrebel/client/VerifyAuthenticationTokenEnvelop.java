package com.talnolio.myjrebel.client;

import com.talnolio.jrebel.conf.util.PersistentPreferencesUtil;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * The myJRebel server's answer to an authentication token: status, product description and the server's signature of
 * both (SHA256withRSA, verified with the server's public key myjrebel.pub beside this class).
 */
public class VerifyAuthenticationTokenEnvelop {

  private static final String STATUS_SUCCESS = "SUCCESS";

  private final String authenticationToken;
  private final Properties answer;

  public VerifyAuthenticationTokenEnvelop(String authenticationToken, Properties answer) {
    this.authenticationToken = authenticationToken;
    this.answer = answer;
  }

  public boolean isStatusSuccess() {
    return STATUS_SUCCESS.equals(answer.getProperty("status"));
  }

  public String getProductDescription() {
    return answer.getProperty("productDescription");
  }

  /**
   * A refusal grants nothing and needs no signature; a success is trusted only with the server's valid signature.
   */
  public boolean validateSignature() {
    if (!isStatusSuccess()) {
      return true;
    }
    String signature = answer.getProperty("signature");
    InputStream key = VerifyAuthenticationTokenEnvelop.class.getResourceAsStream("myjrebel.pub");
    if (signature == null || key == null) {
      return false;
    }
    try {
      PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(IOUtils.toByteArray(key)));
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(publicKey);
      verifier.update((answer.getProperty("status") + "\n" + getProductDescription() + "\n" + authenticationToken).getBytes("UTF-8"));
      return verifier.verify(Base64.decodeBase64(signature));
    } catch (Exception e) {
      return false;
    } finally {
      IOUtils.closeQuietly(key);
    }
  }

  public void saveAuthenticationToken() throws BackingStoreException {
    PersistentPreferencesUtil.saveAuthenticationToken(Base64.decodeBase64(authenticationToken));
    if (getProductDescription() != null) {
      PersistentPreferencesUtil.saveProductDescription(getProductDescription());
    }
  }
}
