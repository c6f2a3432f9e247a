/*
 * Connects the client library to the IDE. init puts an instance of this class into the library's
 * inherited static instance field. The library's log calls then go to the plugin Logger, and its
 * configuration saves run on the calling thread. getClientSettings reports the IDE name, product,
 * product version and plugin version, and passes any other key to the default settings.
 */
package com.talnolio.jrebel.config.spi;

import com.talnolio.jrebel.util.Logger;

import java.net.Proxy;
import java.net.URI;
import java.util.Calendar;

import javax.ide.extension.Extension;

import oracle.ide.ExtensionRegistry;
import oracle.ide.Ide;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class JDeveloperClientAdapter extends JRebelClientAdapter {

  /**
   * Assigns the inherited static field so later library calls reach this adapter;
   * RebelAddin.initialize calls this before its other setup steps.
   */
  public static void init() {
    instance = new JDeveloperClientAdapter();
  }

  /**
   * The save runs directly on the caller's thread; no separate thread is started here.
   */
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    config.save();
  }

  public void error(Throwable t) {
    Logger.error(null, t);
  }

  public void error(String message) {
    Logger.error(message);
  }

  public void info(String message) {
    Logger.info(message);
  }

  public void debug(String message) {
    Logger.debug(message);
  }

  /**
   * Both trace overloads discard their arguments, so trace output never reaches the Logger.
   */
  public void trace(String message) {
  }

  public void trace(String message, Throwable throwable) {
  }

  public Exception newException(String message) {
    return new Exception(message);
  }

  public JRebelClientSettings getClientSettings() {
    // The plugin version is looked up once, when the settings object is built, and not on each
    // getProperty call; a missing extension or version gives null for that key.
    final ExtensionRegistry extensionRegistry = ExtensionRegistry.getExtensionRegistry();
    Extension jrebelExtension = extensionRegistry.findExtension("com.talnolio.jrebel");
    final String jrebelExtensionVersion = jrebelExtension == null || jrebelExtension.getVersion() == null ? null : jrebelExtension.getVersion().toString();
    return new JRebelClientSettings() {
      @Override
      public String getProperty(String key) {
        if ("rebel.env.ide".equals(key)) {
          return "jdeveloper";
        } else if ("rebel.env.ide.product".equals(key)) {
          return Ide.getProductID();
        } else if ("rebel.env.ide.version".equals(key)) {
          return Ide.getProductVersion();
        } else if ("rebel.env.ide.plugin.version".equals(key)) {
          return jrebelExtensionVersion;
        } else {
          return super.getProperty(key);
        }
      }
    };
  }

  /**
   * Returns a new Calendar holding the current date and time on every call.
   */
  public Calendar getTrialUntil() {
    return Calendar.getInstance();
  }

  public Boolean hasTrialFootstep() {
    return false;
  }

  public Proxy getProxy(URI uri) {
    return null;
  }
}
