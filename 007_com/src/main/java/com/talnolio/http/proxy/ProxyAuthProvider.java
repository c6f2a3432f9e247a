package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import javax.annotation.Nullable;

import org.apache.hc.core5.http.HttpHost;

/**
 * Every caller must handle a null result, which means no credentials for that proxy.
 */
public interface ProxyAuthProvider {

    /**
     * Fetch username and password used with given proxy.
     * 
     * @return the credentials, or null
     */
    @Nullable
    PasswordAuthentication getAuthenticationFor(HttpHost proxy); 
    
}
