/*
 * Holds the state of one remoting client project: the file navigator, parsed configuration, remote
 * URL, deployment id, logger, cached hashes, key bytes and sync options. A caller builds it with a
 * navigator and a Configuration, then reads or replaces these values through the getters and
 * setters. The session id is a single static value fixed when the class is initialized, so every
 * instance in the same class loader reports the same id. The hash cache is one mutable map per
 * instance, returned as is rather than copied, so any changes callers make through it are seen by
 * later callers.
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

/**
 * This class wraps files so project files could be uploaded (their content is compared with server).
 * 
 */
public class ProjectImpl extends Project {

  /**
   * Assigned once in the static block below and never reassigned, so all instances share it.
   */
  private static final String sessionId;

  static {
    // The id is "RemotingClient-" followed by the class initialization time to the millisecond in
    // this pattern, formatted in the JVM's default time zone.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
    sessionId = new StringBuilder("RemotingClient-")
                  .append(df.format(new Date()))
                    .toString();
  }

  /**
   * Returned by getName until setName replaces it.
   */
  private String name = "(unnamed)";

  private URL remoteUrl;

  private String username;

  private String password;

  private Configuration conf;

  private FileNavigator fileProvider;

  private String deploymentId;

  private Logger log;

  /**
   * getHashCache hands out this same map, so string keys and values that callers add stay for the
   * life of the instance.
   */
  private Map<String, String> hashCache = new HashMap<String, String>();

  private byte[] privateKey;

  private EnvironmentOptions environmentOptions;

  /**
   * Reported as true until setDeleteFilesOnSync changes it.
   */
  private boolean deleteOnSync = true;

  public ProjectImpl(FileNavigator provider, Configuration conf) {
    this(provider, conf, null, new BaseLogger());
  }

  public ProjectImpl(FileNavigator provider, Configuration conf, URL remoteUrl) {
    this(provider, conf, remoteUrl, new BaseLogger());
  }

  public ProjectImpl(FileNavigator provider, Configuration conf, Logger log) {
    this(provider, conf, null, log);
  }

  /**
   * The three shorter constructors delegate here, passing null when no URL is given and a new
   * BaseLogger when no logger is given.
   */
  public ProjectImpl(FileNavigator provider, Configuration conf, URL remoteUrl, Logger log) {
    this.fileProvider = provider;
    this.conf = conf;
    this.remoteUrl = remoteUrl;
    this.log = log;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  public URL getRemoteUrl() {
    return remoteUrl;
  }
  
  @Override
  public String getUsername() {
    return username;
  }
  
  @Override
  public String getPassword() {
    return password;
  }

  public void setRemoteUrl(URL url) {
    this.remoteUrl = url;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getDeploymentId() {
    return deploymentId;
  }
  
  @Override
  public void setDeploymentId(String id) {
    this.deploymentId = id;
  }

  @Override
  public Logger getLogger() {
    return log;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public FileNavigator getFileProvider() {
    return fileProvider;
  }

  @Override
  public Map<String, String> getHashCache() {
    return hashCache;
  }

  @Override
  public byte[] getPrivateKey() {
    return privateKey;
  }

  @Override
  public void setPrivateKey(byte[] privateKey) {
    // A null argument clears the key.
    if (privateKey == null) {
      this.privateKey = null;
    }
    else {
      // Stores a copy, so later writes to the caller's array do not change the stored key;
      // getPrivateKey returns the stored array itself.
      this.privateKey = new byte[privateKey.length];
      System.arraycopy(privateKey, 0, this.privateKey, 0, privateKey.length);
    }
  }

  @Override
  public EnvironmentOptions getEnvironmentOptions() {
    return environmentOptions;
  }
  
  public void setEnvironmentOptions(EnvironmentOptions opts) {
    this.environmentOptions = opts;
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return deleteOnSync;
  }
  
  @Override
  public void setDeleteFilesOnSync(boolean deleteOnSync) {
    this.deleteOnSync = deleteOnSync;
  }
}
