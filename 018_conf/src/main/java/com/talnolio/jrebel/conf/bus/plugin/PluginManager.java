/*
 * Builds static indexes of plugin infos once, when the class is initialized. It takes them from
 * the disk cache, or scans the agent jar and caches the result. Core plugins are dropped, and the
 * rest are indexed by id and by category. If loading fails, every index stays empty and the
 * getters return empty results or null.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginManager {

  private static final Log log = LogFactory.getLog(PluginManager.class);

  private static final Map PLUGINS_BY_ID;
  private static final Set CATEGORIES;
  private static final Map PLUGINS_BY_CATEGORY;

  static {
    // This stays null if anything below throws, so the indexes are left empty.
    Collection infos = null;
    try {
      infos = PluginCache.loadAllInfos();
      if (infos == null) {
        infos = PluginUtil.readAllInfos();
        // Only a fresh scan is written, so a valid cache is not rewritten on every start.
        PluginCache.storeAllInfos(infos);
      }
    } catch (Throwable t) {
      log.error("Could not find plugins", t);
    }

    // The maps are created after loading so they exist even on failure. Linked types keep the scan
    // order for the getters.
    PLUGINS_BY_ID = new LinkedHashMap();
    CATEGORIES = new LinkedHashSet();
    PLUGINS_BY_CATEGORY = new LinkedHashMap();

    if (infos != null) {
      infos = removeCorePlugins(infos);
      Map byClassName = new HashMap();
      Set categories = new HashSet();
      for (Iterator it = infos.iterator(); it.hasNext();) {
        PluginInfo info = (PluginInfo) it.next();

        // A nameless plugin is still indexed by id and its category still counts, but it is left
        // out of the per-category listing.
        if (info.getName() == null) {
          log.debug("Plugin with no name found: " + info);
        }

        // A later info with the same id replaces the earlier value but keeps the key's first
        // position.
        PluginInfo old = (PluginInfo) PLUGINS_BY_ID.put(info.getId(), info);
        if (old != null && !isDuplicateIdAllowed(info.getId())) {
          log.warn("Multiple plugins with same Id found: " + old + " and " + info);
        }

        // This map serves only to detect duplicate class names.
        PluginInfo old1 = (PluginInfo) byClassName.put(info.getClassName(), info);
        if (old1 != null) {
          log.warn("Multiple plugins with same class name found: " + old1 + " and " + info);
        }

        Item category = info.getCategory();
        categories.add(category);

        // The category map is created even for a nameless plugin, so getPlugins returns an empty
        // collection there rather than null.
        Map plugins = (Map) PLUGINS_BY_CATEGORY.get(category);
        if (plugins == null) {
          plugins = new LinkedHashMap();
          PLUGINS_BY_CATEGORY.put(category, plugins);
        }
        if (info.getName() != null) {
          plugins.put(info.getId(), info);
        }
      }
      
      CATEGORIES.addAll(Arrays.asList(PluginCategory.ALL));
      // CATEGORIES follows the order of ALL but keeps only the categories that occur. With only
      // misc and server plugins it is [SERVER, MISC].
      CATEGORIES.retainAll(categories);
    }
  }

  private static boolean isDuplicateIdAllowed(String id) {
    return "spring_plugin".equals(id);
  }

  public static Collection getAllPlugins() {
    return PLUGINS_BY_ID.values();
  }

  public static Set getCategories() {
    return CATEGORIES;
  }

  public static Collection getPlugins(Item category) {
    Map map = (Map) PLUGINS_BY_CATEGORY.get(category);
    // The result is null for a category that no plugin used.
    return map == null ? null : map.values();
  }

  public static PluginInfo getPlugin(String id) {
    return (PluginInfo) PLUGINS_BY_ID.get(id);
  }

  public static String[] getAllIds() {
    return asStringArray(PLUGINS_BY_ID.keySet());
  }

  public static String[] getEnabledByDefault() {
    List result = new ArrayList();
    for (Iterator it = getAllPlugins().iterator(); it.hasNext();) {
      PluginInfo info = (PluginInfo) it.next();
      if (info.isEnabledByDefault()) {
        result.add(info.getId());
      }
    }
    return asStringArray(result);
  }

  private static Collection removeCorePlugins(Collection plugins) {
    // A copy is filtered, so the caller's collection is left unchanged.
    List result = new ArrayList(plugins);
    for (Iterator it = result.iterator(); it.hasNext();) {
      PluginInfo info = (PluginInfo) it.next();
      if (info.isCorePlugin()) {
        it.remove();
      }
    }
    return result;
  }

  private static String[] asStringArray(Collection strings) {
    return (String[]) strings.toArray(new String[strings.size()]);
  }

}
