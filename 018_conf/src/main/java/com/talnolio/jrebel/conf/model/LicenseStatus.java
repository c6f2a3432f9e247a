/*
 * Wraps the key/value results of a license query and answers questions about them as booleans or
 * strings. LicenseQueryHelper builds it from loaded Properties, or with the no-argument
 * constructor when the query threw. The properties and success flag are static, so every instance
 * reads whatever the last Properties-taking constructor stored.
 */
package com.talnolio.jrebel.conf.model;

import java.util.Properties;

public class LicenseStatus {

    private static final String KEY_LICENSE_VALID = "license_valid";
    private static final String KEY_LICENSE_VALID_UNTIL = "license_valid_until";
    private static final String KEY_LICENSE_TYPE = "license_type";
    private static final String KEY_LICENSING_SOURCE = "licensing_source";
    private static final String KEY_LICENSE_FLAGS = "license_flags";
    private static final String KEY_EXIT_CAUSE = "exit_cause";
    private static final String KEY_LICENSE_FILE_PATH = "license_file_path";
  
    /**
     * Static and shared by every instance; the no-argument constructor leaves both this and
     * querySuccessful as they were.
     */
    private static Properties properties;
    
    private static boolean querySuccessful = false;
    
    public LicenseStatus() {        
    }
    
    public LicenseStatus(Properties props) {        
        properties = props;
        if (properties != null) {
            querySuccessful = true;
        }
    }
    
    /**
     * Returns false instead of throwing when no query succeeded; the stored value must be exactly
     * the string true.
     */
    public boolean isLicenseValid() {
        if (querySuccessful) {
            return "true".equals(properties.get(KEY_LICENSE_VALID));
        } else {
            return false;
        }
    }
    
    /**
     * Unlike isLicenseValid, this and the accessors below throw RuntimeException when no query
     * succeeded.
     */
    public boolean isSubscriptionTokenLicensing() {
        if (querySuccessful) {
            return "subscription_token".equals(properties.get(KEY_LICENSING_SOURCE));
        } else {
            throw new RuntimeException("License info query failed!");
        }
    }
    
    public boolean isLicenseFileLicensing() {
        if (querySuccessful) {
            return "license_file".equals(properties.get(KEY_LICENSING_SOURCE));
        } else {
            throw new RuntimeException("License info query failed!");
        }
    }

    public String getLicenseFilePath() {
        if (querySuccessful) {
            return properties.getProperty(KEY_LICENSE_FILE_PATH);
        } else {
            throw new RuntimeException("License info query failed!");
        }
    }
    
    public String getValidUntil() {
        if (querySuccessful) {
            return properties.getProperty(KEY_LICENSE_VALID_UNTIL);
        } else {
            throw new RuntimeException("License info query failed!");
        }
    }
    
    /**
     * Calls every accessor except getValidUntil, so it throws whenever querySuccessful is false.
     */
    public String toString() {
        return (new StringBuilder())
            .append("license valid? ").append(isLicenseValid()).append("\n")
            .append("subscription token licensing? ").append(isSubscriptionTokenLicensing()).append("\n")
            .append("license file licensing? ").append(isLicenseFileLicensing()).append("\n")
            .append("license file path? ").append(getLicenseFilePath()).toString();
    }
}
