package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * List of available remote servers to be synchronized to. New ones can be added progmatically and
 * old ones can be deleted. Upon change the whole list must be persisted.
 */
public class RemoteServerConfigurations {

  private static final Logger log = Logger.getInstance();

  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";

  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";

  private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";

  /** Where all the servers are stored as JSON. */
  private String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";

  /** Name of the root node when stored as JSON. */
  private static final String JSON_KEY_ROOT = "RemoteServers";

  /**
   * Returns the live list, not a copy. Changes made through it skip onChange, so they are neither
   * saved nor reported to listeners.
   */
  public List<RemoteServerConfiguration> getInstanceServers() {
    return instanceServers;
  }

  /**
   * Builds a new list on each call, holding only servers with sync enabled, in stored order.
   */
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> syncEnabledInstanceServers = new ArrayList<RemoteServerConfiguration>();
    for(RemoteServerConfiguration config : instanceServers) {
      if (config.isSyncEnabled()) {
        syncEnabledInstanceServers.add(config);
      }
    }
    return syncEnabledInstanceServers;
  }

  /** Replacing all stored information by provided list. */
  public void replaceInstanceServers(List<RemoteServerConfiguration> newServers) {
    instanceServers.clear();
    instanceServers.addAll(newServers);
    // Saves the whole list and then notifies listeners, as every mutator here does.
    onChange();
  }

  public static enum ServerSelection {

    /** Synchronization to this module is disabled */
    OFF("off"),

    /** Uses the list of servers from {@see RemoteServerConfigurations} */
    INSTANCE("instance"),

    /** Only a single project specific server is used for syncrhonization */
    MODULE("module");

    String key;

    ServerSelection(String key) {
      this.key = key;
    }

    /** Converts the string to enum value. If none of the values match returns OFF */
    public static ServerSelection fromString(String value) {
      if (INSTANCE.key.equals(value)) {
        return INSTANCE;
      } else if (MODULE.key.equals(value)) {
        return MODULE;
      } else {
        return OFF;
      }
    }
  }

  public static interface ChangeListener {

    /** Called upon any change in the list of servers or their state. */
    public void onRemoteServersChanged();
  }

  public ServerSelection getServerSelection(IdeModule module) {
    return ServerSelection.fromString(module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION));
  }

  public void setServerSelection(IdeModule module, ServerSelection serverSelection) {
    // OFF is never remembered as the previous selection, so re-enabling can restore the last real
    // mode.
    if (!ServerSelection.OFF.equals(serverSelection)) {
      module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, serverSelection.key);
    }
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, serverSelection.key);
  }

  /**
   * Enables or disables module synchronization. If disabled remembers the previous sync type and
   * uses it for re-enabling sync.
   * 
   * @param enabled
   *          true if enabling, false if disabling
   * @return the selection type after enabling or disabling
   */
  public ServerSelection setServerSelectionEnabled(IdeModule module, final boolean enabled) {
    ServerSelection currentSelection = getServerSelection(module);
    boolean isAlreadyEnabled = !currentSelection.equals(ServerSelection.OFF);

    // Nothing is written to storage when the requested state already holds.
    if (isAlreadyEnabled == enabled) {
      return currentSelection;
    }

    // Fetching the last set enabled selection
    ServerSelection selection = ServerSelection.fromString(module.storage().getString(
      SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION));

    if (enabled) {
      // Falling back if no enabled selection has been set
      if (ServerSelection.OFF.equals(selection)) {
        // Nothing enabled was ever remembered, so the instance-wide list is the default.
        selection = ServerSelection.INSTANCE;
      }

      setServerSelection(module, selection);
    } else {
      setServerSelection(module, ServerSelection.OFF);
      selection = ServerSelection.OFF;
    }

    return selection;
  }

  public RemoteServerConfiguration getModuleSpecificRemoteServer(IdeModule module) {
    String serverStorageString = module.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER);
    // May be null; getRemoteServersForModule treats null as no server.
    return RemoteServerConfiguration.fromStorageString(serverStorageString);
  }

  public void setModuleSpecificRemoteServer(IdeModule module, RemoteServerConfiguration server) {
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, server.toStorageString());
  }

  public void deleteModuleSpecificRemoteServer(IdeModule module) {
    // Storing null clears the module's single server.
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, null);
  }

  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(IdeModule module) {
    ServerSelection selection = getServerSelection(module);

    if (ServerSelection.OFF.equals(selection)) {
      return new ArrayList<RemoteServerConfiguration>();
    } else if (ServerSelection.INSTANCE.equals(selection)) {
      return getSyncEnabledInstanceServers();
    } else if (ServerSelection.MODULE.equals(selection)) {
      RemoteServerConfiguration config = getModuleSpecificRemoteServer(module);
      // Arrays.asList gives a fixed-size list, so callers cannot add to the MODULE result.
      return (config != null) ? 
          Arrays.asList(config) 
          : new ArrayList<RemoteServerConfiguration>();
    } else {
      // fromString only yields the three handled values, so this is reached only if a constant is
      // added without a branch here.
      throw new IllegalStateException("Invalid server selection");
    }
  }
  
  /** The list of availabe servers. */
  private List<RemoteServerConfiguration> instanceServers = new ArrayList<RemoteServerConfiguration>();

  public RemoteServerConfigurations() {}

  /** Must be called when new a configuration has been added. */
  public void added(RemoteServerConfiguration added) {
    instanceServers.add(added);
    onChange();
  }

  /** Must be called when a configuration has been edited. */
  public void edited(RemoteServerConfiguration edited) {
    // Nothing changes in the list itself; onChange re-serialises the edited object that it already
    // holds.
    log.debug("Remote server edited [" + edited + "]");
    // The list keeps the same server but with updated attributes.
    onChange();
  }

  /** Must be called when a configuration has been removed. */
  public void deleteServer(RemoteServerConfiguration removed) {
    instanceServers.remove(removed);
    onChange();
  }

  /** Must be called when a configuration has changed server.isSyncEnabled() */
  public void syncEnabledChanged() {
    onChange();
  }

  @Override
  public String toString() {
    return "RemoteServers count: " + instanceServers.size();
  }

  /** List of listeners. */
  private List<ChangeListener> listeners = new ArrayList<RemoteServerConfigurations.ChangeListener>();

  /** Singleton instance. */
  private static volatile RemoteServerConfigurations instance;

  /**
   * Synchronized so load runs once. If the IDE has no storage on the first call, the list stays
   * empty and is not reloaded later.
   */
  public static synchronized RemoteServerConfigurations getInstance() {
    if (instance == null) {
      instance = new RemoteServerConfigurations();
      instance.load();
    }
    return instance;
  }

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  private void onChange() {
    // Saving comes before notifying, so listeners that read storage see the new state.
    save();
    // Iterates the live listener list, so a listener adding or removing listeners in its callback
    // would throw ConcurrentModificationException.
    for (ChangeListener listener : listeners) {
      listener.onRemoteServersChanged();
    }
  }

  /** Process all the stored information into a list of instanceServers. */
  private void load() {
    if (!IdeInstance.getInstance().hasStorage()) return;
    String jsonString = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
    if (jsonString == null || jsonString.isEmpty()) return;

    // JSONValue.parse returns null for text it cannot parse. A valid root that is not an object
    // fails this cast.
    JSONObject rootObject = (JSONObject) JSONValue.parse(jsonString);
    if (rootObject == null) {
      // Do nothing
      return;
    }

    // Iterating all the servers
    JSONArray serverArray = (JSONArray) rootObject.get(JSON_KEY_ROOT);
    if (serverArray == null) {
      // Do nothing
      return;
    }

    for (Iterator<?> i = serverArray.iterator(); i.hasNext();) {
      JSONObject entry = (JSONObject) i.next();
      // Entries that fromJson rejects are dropped, and the next save removes them from storage.
      RemoteServerConfiguration server = RemoteServerConfiguration.fromJson(entry);
      if (server != null) {
        instanceServers.add(server);
      }
    }
  }

  /** Process all of servers into the persistent objects. */
  private void save() {
    // Without IDE storage, changes stay in memory only.
    if (!IdeInstance.getInstance().hasStorage()) return;

    JSONObject rootObject = new JSONObject();
    JSONArray serverArray = new JSONArray();

    // Adding all the servers
    for (RemoteServerConfiguration server : instanceServers) {
      serverArray.add(server.toJson());
    }
    rootObject.put(JSON_KEY_ROOT, serverArray);

    // The whole list is rewritten under one key each time. An empty list is stored as an empty
    // array, not removed.
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY, rootObject.toJSONString());
  }
}
