/*
 * Tracks several remote URLs for one project, keeping a deployment ID and a file hash cache for
 * each URL rather than the single values the base project holds. Both maps are keyed by the URL's
 * external string form, so two URL objects with the same text share one entry.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends project to have multiple remote urls.
 */
public class MultiProjectImpl extends ProjectImpl {
  private URL[] remoteUrls;
  /**
   * Deployment IDs are keyed by url.toExternalForm(), so getDeploymentId returns null for a URL
   * whose ID was never set.
   */
  private HashMap<String, String> deploymentIds = new HashMap<String, String>();
  private Map<String, Map<String, String>> hashCaches = new HashMap<String, Map<String, String>>();

  public MultiProjectImpl(FileNavigator provider, Configuration conf, final URL[] remoteUrls) {
    this(provider, conf, remoteUrls, new BaseLogger());
  }

  public MultiProjectImpl(FileNavigator provider, Configuration conf, final URL[] remoteUrls, Logger log) {
    super(provider, conf, log);
    this.remoteUrls = remoteUrls;
  }

  @Override
  public URL[] getRemoteUrls() {
    return remoteUrls;
  }

  @Override
  public String getDeploymentId(URL url) {
    return deploymentIds.get(url.toExternalForm());
  }

  @Override
  public void setDeploymentId(String id, URL url) {
    deploymentIds.put(url.toExternalForm(), id);
  }

  @Override
  public Map<String, String> getHashCache(URL url) {
    String key = url.toExternalForm();
    // The cache is created lazily. Each call for the same URL text returns the same mutable map,
    // so changes made by callers persist between calls.
    if (!hashCaches.containsKey(key)) {
      hashCaches.put(key, new HashMap<String, String>());
    }
    return hashCaches.get(key);
  }
}
