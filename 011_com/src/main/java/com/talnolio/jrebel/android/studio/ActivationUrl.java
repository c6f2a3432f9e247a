/*
 * Splits an activation URL into a server base URL, an API endpoint and a token.
 */
package com.talnolio.jrebel.android.studio;

import org.apache.commons.lang3.StringUtils;

public abstract class ActivationUrl {
	
	public abstract String getServerBaseUrl();

	public abstract String getApiEndpoint();

	public abstract String getToken();

	/**
	 * Example: "x/y/t/" is stripped to "x/y/t", which gives base "x/y", endpoint "x/y/agent" and
	 * token "t". Input without any slash gives the whole string as base and an empty token. Null
	 * input ends in a NullPointerException from the value constructor.
	 */
	public static ActivationUrl parse(String url) {
		String serverBaseUrl = extractServerBaseUrl(url);
		String apiEndpoint = serverBaseUrl + "/agent";
		String token = extractToken(url);
		return new ActivationUrlValue(serverBaseUrl, apiEndpoint, token);
	}
	
	private static String extractServerBaseUrl(String url) {
		return StringUtils.substringBeforeLast(stripTrailingSlash(url), "/");
	}

	private static String extractToken(String url) {
		return StringUtils.substringAfterLast(stripTrailingSlash(url), "/");
	}

	private static String stripTrailingSlash(String url) {
		return StringUtils.stripEnd(url, "/");
	}

}
