/*
 * Holds the settings read for one remote project: an ID, class-path directories, web links and an
 * optional public key. Fields are filled either through the three-argument constructor or through
 * the setters. The list getters turn an unset list into an empty one, so callers can iterate
 * without null checks.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.Configuration;

import java.util.Collections;
import java.util.List;

public class ConfigurationImpl extends Configuration {
	private String remoteId;
	private List<Dir> classPaths;
	private List<Link> webPaths;
	private byte[] publicKey;

	public ConfigurationImpl() {
	}
	
	public ConfigurationImpl(String remoteId, List<Dir> classPaths, List<Link> webPaths) {
		this.remoteId = remoteId;
		this.classPaths = classPaths;
		this.webPaths = webPaths;
	}

	public String getRemoteId() {
		return remoteId;
	}
	
	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}
	
	public List<Dir> getClassPaths() {
		if (classPaths != null) {
			return classPaths;
		}
		return Collections.emptyList();
	}
	
	public void setClassPaths(List<Dir> classPaths) {
		this.classPaths = classPaths;
	}
	
	public List<Link> getWebPaths() {
		if (webPaths != null) {
			return webPaths;
		}
		return Collections.emptyList();
	}

	public void setWebPaths(List<Link> webPaths) {
		this.webPaths = webPaths;
	}
	
	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] key) {
		// The array is copied, so later changes to the caller's array do not alter the stored key;
		// passing null clears it.
		if (key == null) {
			publicKey = null;
		} else {
			publicKey = new byte[key.length];
			System.arraycopy(key, 0, publicKey, 0, key.length);
		}
	}
}
