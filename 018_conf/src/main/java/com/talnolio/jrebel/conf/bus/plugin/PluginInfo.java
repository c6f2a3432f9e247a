package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.Serializable;

/**
 * Poor-man's bean for keeping JavaRebel plugin info.
 *
 */
public interface PluginInfo extends Serializable {

  /**
   * @return the name of the file of the plugin jar (e.g. "somejar.jar")
   */
  String getJarName();
  
  /**
   * @return the name of the class that implements {@link Plugin}
   */
  String getClassName();
  
  /**
   * @return the ID of the plugin (the value returned by {@link Plugin#getId()}
   */
  String getId();

  /**
   * @return the name of the plugin (the value returned by {@link Plugin#getName()}
   */
  String getName();

  /**
   * @return the description of the plugin (the value returned by {@link Plugin#getDescription()}
   */
  String getDescription();

  /**
   * @return the author of the plugin (the value returned by {@link Plugin#getAuthor()}
   */
  String getAuthor();

  /**
   * @return the website of the plugin (the value returned by {@link Plugin#getWebsite()}
   */
  String getWebsite();
  
  /**
   * Returns the category this plugin should be placed in.
   * @return the category. Never <code>null</code>.
   * @see PluginCategory
   */
  Item getCategory();

  /**
   * Returns the version range of the Java application servers supported by this plugin.
   *  
   * <p>
   * Example:
   *  <ul>
   *   <li><code>7.0 - 8.0</code> matches application servers with versions between 7.0 and 8.0 (including both).</li>
   *   <li><code>5.0 - *</code> matches application server with version 5.0 and later.</li>
   *   <li><code>1.0 - 2.0, 3.0 - 4.0</code> matches application servers between 1.0 - 2.0 and between 3.0 and 4.0.</li> 
   * </ul>
   * 
   * <p>
   * If unspecified, will return the value returned by {@link Plugin#getSupportedVersions()}
   * 
   * @return the value of the supported versions property or <code>null</code> if unspecified. 
   */
  String getSupportedVersions();

  /**
   * Returns the version range of the Java application servers this plugin has been tested against.
   *  
   * <p>
   * Example:
   *  <ul>
   *   <li><code>7.0 - 8.0</code> matches application servers with versions between 7.0 and 8.0 (including both).</li>
   *   <li><code>5.0 - *</code> matches application server with version 5.0 and later.</li>
   *   <li><code>1.0 - 2.0, 3.0 - 4.0</code> matches application servers between 1.0 - 2.0 and between 3.0 and 4.0.</li> 
   * </ul>
   * 
   * <p>
   * If unspecified, will return the value returned by {@link Plugin#getTestedVersions()}
   * 
   * @return the value of the tested versions property or <code>null</code> if unspecified. 
   */
  String getTestedVersions();
  
  /**
   * Returns <code>true</code> if the plugin should be enabled by default.
   */
  boolean isEnabledByDefault();

  /**
   * Returns <code>true</code> if the plugin should be disabled by default.
   */
  boolean isDisabledByDefault();

  /**
   * Returns <code>true</code> if the plugin has not been tested/packaged with/by JavaRebel.
   */
  boolean is3rdParty();

  /**
   * Returns <code>true</code> if the plugin is marked as a core plugin.
   */
  boolean isCorePlugin();
  
  /**
   * Returns <code>true</code> if the plugin description should be interpreted as HTML.
   */
  boolean isHtmlDescription();
}
