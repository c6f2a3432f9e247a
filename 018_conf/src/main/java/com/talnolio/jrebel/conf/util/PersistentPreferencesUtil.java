package com.talnolio.jrebel.conf.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Class for accessing the system's user preferences. This is used for saving data like the authentication token
 * and subscription token licence data on the system.
 *
 */
public class PersistentPreferencesUtil {
  
  private static final String JREBEL_PREFERENCES_NODE_NAME = "/jrebel";
  
  private static final String AUTHENTICATION_TOKEN_KEY = "jr_authentication_token";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION = "jr_subscription_token_product_description";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN = "jr_subscription_token";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE = "jr_subscription_token_signature";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN_OWNER = "jr_subscription_token_owner";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN_PRODUCT_END = "jr_subscription_token_product_end";
  
  private static final String PREF_KEY_SUBSCRIPTION_TOKEN_STATISTICS_REPORTING_MODE = "jr_subscription_token_statistics_reporting_mode";

  /**
   * The node path is absolute, so the data lives under /jrebel of the user root whatever this
   * class's package is.
   */
  private static Preferences preferences = Preferences.userRoot().node(JREBEL_PREFERENCES_NODE_NAME);
  
  /**
   * Persists the authentication token in the system's user preferences store.
   */
  public static void saveAuthenticationToken(byte[] tokenBytes) throws BackingStoreException {
    preferences.putByteArray(AUTHENTICATION_TOKEN_KEY, tokenBytes);
    // flush pushes the change to the backing store immediately and may throw
    // BackingStoreException.
    preferences.flush();
  }
  
  /**
   * Retrieves the authentication token bytes.
   */
  public static byte[] retrieveAuthenticationToken() {
    // Null when no token is stored or the stored value is not valid Base64.
    return preferences.getByteArray(AUTHENTICATION_TOKEN_KEY, null);
  }
  
  /**
   * Verifies if the user has a preference value for authentication token.
   */
  public static boolean hasAuthenticationToken() {
    // putByteArray stores the bytes as a Base64 string, so a plain string lookup is enough to
    // detect it.
    String authToken = preferences.get(AUTHENTICATION_TOKEN_KEY, null);
    return authToken == null ? false : true;
  }

  /**
   * Verifies if the user has a preference value for subscription token.
   */
  public static boolean hasSubscriptionToken() {
    String subscriptionToken = preferences.get(PREF_KEY_SUBSCRIPTION_TOKEN, null);
    return subscriptionToken == null ? false : true;
  }
  
  /**
   * Saves the product description information on the system.
   */
  public static void saveProductDescription(String productDescription) throws BackingStoreException {
    // productDescription must not be null, because Preferences.put throws NullPointerException for
    // a null value.
    preferences.put(PREF_KEY_SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION, productDescription);
    preferences.flush();
  }
  
  /**
   * Returns the saved product description.
   */
  public static String getProductDescription() {
    return preferences.get(PREF_KEY_SUBSCRIPTION_TOKEN_PRODUCT_DESCRIPTION, null);
  }
  
  /**
   * Resets all saved subscription token preferences values.
   */
  public static void resetSubscriptionTokenData() throws BackingStoreException {
    // The product description is kept. Only the token fields are removed.
    preferences.remove(PREF_KEY_SUBSCRIPTION_TOKEN);
    preferences.remove(PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE);
    preferences.remove(PREF_KEY_SUBSCRIPTION_TOKEN_OWNER);
    preferences.remove(PREF_KEY_SUBSCRIPTION_TOKEN_PRODUCT_END);
    preferences.remove(PREF_KEY_SUBSCRIPTION_TOKEN_STATISTICS_REPORTING_MODE);
    preferences.flush();
  }
  
}
