/*
 * Bundles what one remote project needs at runtime: the file navigator, the parsed configuration,
 * the remote URL, a logger, a private key, environment options and a hash cache. All four
 * constructors funnel into the last one. When left out, the URL defaults to null and the logger to
 * a new BaseLogger. The session ID is static, so every instance shares it.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProjectImpl extends Project {
	
	private static final String sessionId;
	
	static {
		// Built once, when the class is loaded, from the current time to millisecond precision, as
		// "RemotingClient-" followed by the formatted time; it is the same for every project.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
		sessionId = "RemotingClient-" + df.format(new Date());
	}
	
	private String name = "(unnamed)";
	private URL remoteUrl;
	private String deploymentId;
	private Configuration conf;
	private FileNavigator fileProvider;
	private Logger log;
	/**
	 * getHashCache hands out this map itself rather than a copy, so callers read and write it
	 * directly; it starts empty.
	 */
	private Map<String, String> hashCache = new HashMap<String, String>();
	private byte[] privateKey;
	private EnvironmentOptions environmentOptions;

	public ProjectImpl(FileNavigator provider, Configuration conf) {
		this(provider, conf, null, new BaseLogger());
	}
	
	public ProjectImpl(FileNavigator provider, Configuration conf, URL remoteUrl) {
		this(provider, conf, remoteUrl, new BaseLogger());
	}
	
	public ProjectImpl(FileNavigator provider, Configuration conf, Logger log) {
		this(provider, conf, null, log);
	}
	
	public ProjectImpl(FileNavigator provider, Configuration conf, URL remoteUrl, Logger log) {
		this.fileProvider = provider;
		this.conf = conf;
		this.remoteUrl = remoteUrl;
		this.log = log;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public URL getRemoteUrl() {
		return remoteUrl;
	}
	
	public void setRemoteUrl(URL url) {
		this.remoteUrl = url;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getDeploymentId() {
		return deploymentId;
	}
	
	public void setDeploymentId(String id) {
		this.deploymentId = id;
	}
	
	public Logger getLogger() {
		return log;
	}
	
	public Configuration getConf() {
		return conf;
	}
	
	public void setConf(Configuration conf) {
		this.conf = conf;
	}
	
	public FileNavigator getFileProvider() {
		return fileProvider;
	}
	
	public Map<String, String> getHashCache() {
		return hashCache;
	}
	
	public byte[] getPrivateKey() {
		return privateKey;
	}
	
	public void setPrivateKey(byte[] privateKey) {
		if (privateKey == null) {
			this.privateKey = null;
			return;
		}
		// The array is copied, so later changes to the caller's array do not alter the stored key.
		this.privateKey = new byte[privateKey.length];
		System.arraycopy(privateKey, 0, this.privateKey, 0, privateKey.length);
	}

	public EnvironmentOptions getEnvironmentOptions() {
		return environmentOptions;
	}
	
	public void setEnvironmentOptions(EnvironmentOptions opts) {
		this.environmentOptions = opts;
	}
	
}
