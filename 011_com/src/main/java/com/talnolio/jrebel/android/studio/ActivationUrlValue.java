/*
 * Immutable holder for the three parts of a parsed activation URL, with value-based equality and
 * hashing.
 */
package com.talnolio.jrebel.android.studio;

final class ActivationUrlValue extends ActivationUrl {

	private final String serverBaseUrl;
	private final String apiEndpoint;
	private final String token;

	/**
	 * None of the three parts may be null, so equals and hashCode can dereference them without
	 * checks.
	 */
	ActivationUrlValue(String serverBaseUrl, String apiEndpoint, String token) {
		if (serverBaseUrl == null) {
			throw new NullPointerException("Null serverBaseUrl");
		}
		this.serverBaseUrl = serverBaseUrl;
		if (apiEndpoint == null) {
			throw new NullPointerException("Null apiEndpoint");
		}
		this.apiEndpoint = apiEndpoint;
		if (token == null) {
			throw new NullPointerException("Null token");
		}
		this.token = token;
	}

	@Override
	public String getServerBaseUrl() {
		return serverBaseUrl;
	}

	@Override
	public String getApiEndpoint() {
		return apiEndpoint;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		// The token is printed in plain text, so anything that logs this object also logs the
		// token.
		return "ActivationUrl{" +
				"serverBaseUrl=" + serverBaseUrl + ", " +
				"apiEndpoint=" + apiEndpoint + ", " +
				"token=" + token +
				"}";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Matches any ActivationUrl subclass through its getters, so equal parts mean equal
		// objects whatever the concrete class.
		if (o instanceof ActivationUrl) {
			ActivationUrl that = (ActivationUrl) o;
			return (this.serverBaseUrl.equals(that.getServerBaseUrl()))
					&& (this.apiEndpoint.equals(that.getApiEndpoint()))
					&& (this.token.equals(that.getToken()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Each field's hash is folded in by multiplying by 1000003 and then XOR-ing. Equal parts
		// therefore always give equal hashes, as the equals contract requires.
		int h = 1;
		h *= 1000003;
		h ^= this.serverBaseUrl.hashCode();
		h *= 1000003;
		h ^= this.apiEndpoint.hashCode();
		h *= 1000003;
		h ^= this.token.hashCode();
		return h;
	}

}
