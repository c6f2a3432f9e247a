/*
 * Holds the state of one remoting project. The file navigator and configuration are fixed at
 * construction, deployment IDs and hash caches are kept per deployment URL, and environment
 * options and the delete-on-sync flag (initially true) can be changed through setters.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

public class ProjectImpl extends Project {
  private String name;
  private Map<URL, String> deploymentIds = new HashMap<URL, String>();
  private Configuration conf;
  private FileNavigator fileProvider;
  private final Map<URL, Map<String, String>> hashCache = new HashMap<URL, Map<String, String>>();
  private EnvironmentOptions environmentOptions;
  private boolean deleteOnSync = true;

  public ProjectImpl(FileNavigator fileProvider, Configuration conf, IdeModule module) {
    super(module);
    // The name stays this placeholder until setName is called.
    this.name = "(unnamed)";
    this.fileProvider = fileProvider;
    this.conf = conf;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDeploymentId(URL deployment) {
    // Returns null for a URL never passed to setDeploymentId.
    return deploymentIds.get(deployment);
  }

  @Override
  public void setDeploymentId(String deploymentId, URL deployment) {
    deploymentIds.put(deployment, deploymentId);
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public FileNavigator getFileProvider() {
    return fileProvider;
  }

  @Override
  public Map<String, String> getHashCache(URL deployment) {
    // On the first request for a URL this creates and stores an empty map, so callers always get a
    // non-null map, and their changes to it are seen by later calls with the same URL.
    Map<String, String> cache = hashCache.get(deployment);
    if (cache == null) {
      cache = new HashMap<String, String>();
      hashCache.put(deployment, cache);
    }
    return cache;
  }

  @Override
  public EnvironmentOptions getEnvironmentOptions() {
    // Null until setEnvironmentOptions is called, because the constructor does not set it.
    return environmentOptions;
  }

  public void setEnvironmentOptions(EnvironmentOptions environmentOptions) {
    this.environmentOptions = environmentOptions;
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return deleteOnSync;
  }

  @Override
  public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    deleteOnSync = deleteFilesOnSync;
  }
}
