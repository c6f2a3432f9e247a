package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.EnvironmentOptions;

import java.net.URL;

/**
 * Basic implementation of {@link EnvironmentOptions} that provides no proxy settings.
 */
public class EnvironmentOptionsImpl implements EnvironmentOptions {

	/**
	 * Always null: no proxy for any base URL.
	 */
	public ProxySettings getProxySettings(URL baseurl) {
		return null;
	}

}
