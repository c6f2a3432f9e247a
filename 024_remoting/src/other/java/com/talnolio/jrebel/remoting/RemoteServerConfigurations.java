/*
 * Keeps the instance-wide list of remote server configurations and stores each module's choice of
 * which servers to sync to. The server list is saved as JSON in the IDE instance storage, together
 * with a counter that hands out server ids. Per-module settings are kept in module storage: the
 * selection mode, the last enabled mode, a module-specific server, and a comma-separated list of
 * explicit server ids. The singleton is loaded on first access, and any stored server without an
 * id gets one. Changes to the list go through onChange, which saves and then notifies listeners;
 * getRemoteServersForModule turns a module's mode into the servers it uses.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteServerConfigurations {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfigurations.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfigurations.class);

  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";

  private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";
  private static final String SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.ExplicitInstanceRemoteServers";

  /**
   * The server key holds a JSON object whose JSON_KEY_ROOT array lists the servers, and the
   * counter key holds the last issued id as decimal text.
   */
  private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
  private static final String SETTINGS_KEY_SERVER_ID_COUNTER = "com.talnolio.jrebel.ide.RemoteServerIdCounter";
  private static final String JSON_KEY_ROOT = "RemoteServers";

  /**
   * getInstanceServers returns this list itself, so a caller that edits it directly skips saving
   * and listener notification.
   */
  private List<RemoteServerConfiguration> instanceServers = new ArrayList<RemoteServerConfiguration>();
  /**
   * Notified in registration order by onChange; nothing here synchronizes access.
   */
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
  /**
   * Holds the last id handed out, and incrementAndGet yields the next one, so the first id from a
   * zero counter is 1; load replaces this object.
   */
  private AtomicInteger serverIdCounter = new AtomicInteger(0);


  @NotNull
  public List<RemoteServerConfiguration> getInstanceServers() {
    return instanceServers;
  }

  /**
   * Builds a new list each call, keeping instance-list order.
   */
  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> syncEnabled = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration config: instanceServers) {
      if (config.isSyncEnabled()) {
        syncEnabled.add(config);
      }
    }
    return syncEnabled;
  }

  /**
   * Servers that no longer appear in the new list (by equals) are deleted and their explicit users
   * deconfigured; each such deletion saves and notifies on its own before the final onChange.
   */
  public void replaceInstanceServers(@NotNull List<RemoteServerConfiguration> servers) {
    // Iterates a copy because deleting a server removes it from instanceServers during the loop.
    List<RemoteServerConfiguration> oldServers = new ArrayList<RemoteServerConfiguration>(instanceServers);
    for (RemoteServerConfiguration oldServer : oldServers) {
      if (!servers.contains(oldServer)) {
        // Server was removed
        log.debug("Server {} was removed", oldServer);
        // See if there are projects using it
        deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(oldServer);
      }
    }

    instanceServers.clear();

    for (RemoteServerConfiguration config: servers) {
      // Existing ids are kept; with the counter at 4, two new entries without ids get 5 and 6.
      if (config.getId() == null) {
        config.setId(serverIdCounter.incrementAndGet());
      }
    }

    instanceServers.addAll(servers);
    onChange();
  }

  /**
   * Each key is the text persisted in module storage for that mode.
   */
  public enum ServerSelection {
    OFF("off"),
    INSTANCE("instance"),
    EXPLICIT_INSTANCE("explicit"),
    MODULE("module");

    String key;
    ServerSelection(String key) {
      this.key = key;
    }

    /**
     * Any text matching no key, null included, maps to OFF.
     */
    public static ServerSelection fromString(String string) {
      if (INSTANCE.key.equals(string)) {
        return INSTANCE;
      }
      if (MODULE.key.equals(string)) {
        return MODULE;
      }
      if (EXPLICIT_INSTANCE.key.equals(string)) {
        return EXPLICIT_INSTANCE;
      }
      return OFF;
    }

  }

  public interface ChangeListener {
    void onRemoteServersChanged();
  }

  @NotNull
  public ServerSelection getServerSelection(@NotNull IdeModule module) {
    String stringValue = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION);
    return ServerSelection.fromString(stringValue);
  }

  /**
   * A non-OFF mode is also recorded as the previous enabled mode, so
   * setServerSelectionEnabled(true) can restore it; switching off leaves that record alone.
   */
  public void setServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection) {
    if (!ServerSelection.OFF.equals(selection)) {
      // Remember the last enabled selection for quick enable
      setPreviousServerSelection(module, selection);
    }
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, selection.key);
  }

  private void setPreviousServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection) {
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, selection.key);
  }

  @NotNull
  public ServerSelection setServerSelectionEnabled(@NotNull IdeModule module, boolean enabled) {
    ServerSelection selection = getServerSelection(module);
    // True when the current on or off state already matches the request; for example MODULE with
    // enabled true returns MODULE unchanged.
    if (!selection.equals(ServerSelection.OFF) == enabled) {
      // State is correct
      return selection;
    }
    // Need to switch state
    if (enabled) {
      // Switch on
      ServerSelection previousServerSelection = getPreviousServerSelection(module);
      ServerSelection newSelection;
      // OFF as the previous mode means no enabled mode was recorded, so INSTANCE is used.
      if (ServerSelection.OFF.equals(previousServerSelection)) {
        newSelection = ServerSelection.INSTANCE;
      } else {
        newSelection = previousServerSelection;
      }
      // Stored ids may all point to deleted servers, and an explicit mode with nothing to resolve
      // falls back to INSTANCE.
      if (ServerSelection.EXPLICIT_INSTANCE.equals(previousServerSelection)) {
        // See if there are some selected servers
        List<RemoteServerConfiguration> explicitInstanceServers = getExplicitInstanceServers(module);
        if (explicitInstanceServers.isEmpty()) {
          log.info("Explicit servers were all removed for module {}, setting it to use instance servers", module);
          newSelection = ServerSelection.INSTANCE;
        }
      }
      setServerSelection(module, newSelection);
      return newSelection;
    } else {
      // Switch off
      setServerSelection(module, ServerSelection.OFF);
    }
    return ServerSelection.OFF;
  }

  ServerSelection getPreviousServerSelection(@NotNull IdeModule module) {
    String stringValue = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION);
    return ServerSelection.fromString(stringValue);
  }

  @Nullable
  public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule module) {
    String stringValue = module.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER);
    // The stored text is parsed by RemoteServerConfiguration.fromStorageString, and the result may
    // be null.
    return RemoteServerConfiguration.fromStorageString(stringValue);
  }

  public void setModuleSpecificRemoteServer(@NotNull IdeModule module, @NotNull RemoteServerConfiguration remoteServer) {
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, remoteServer.toStorageString());
  }

  public void deleteModuleSpecificRemoteServer(@NotNull IdeModule module) {
    // Storing null clears the module-specific server.
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, null);
  }

  /**
   * Saves only ids, joined by commas: servers with ids 3 and 7 give "3,7". An empty list stores
   * "", which hasSavedExplicitServers still counts as saved.
   */
  public void setExplicitInstanceServers(@NotNull IdeModule module, @NotNull List<RemoteServerConfiguration> servers) {
    List<Integer> serverIds = new ArrayList<Integer>();
    for (RemoteServerConfiguration config: servers) {
      if (config.getId() == null) {
        log.warn("Server {} is missing ID", config);
        continue;
      }
      serverIds.add(config.getId());
    }
    module.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(serverIds, ","));
  }

  @NotNull
  List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule module) {
    String stringValue = module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    if (stringValue == null || stringValue.isEmpty()) {
      return Collections.emptyList();
    }

    List<Integer> serverIds = new ArrayList<Integer>();
    // StringUtils.split skips empty tokens, so "3,,7" yields 3 and 7; a piece that is not a number
    // makes parseInt throw NumberFormatException.
    for (String id: StringUtils.split(stringValue, ",")) {
      serverIds.add(Integer.parseInt(id));
    }

    List<RemoteServerConfiguration> explicitServers = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration config: getInstanceServers()) {
      if (serverIds.contains(config.getId())) {
        explicitServers.add(config);
      }
    }
    return explicitServers;
  }

  /**
   * INSTANCE returns only sync-enabled instance servers, while EXPLICIT_INSTANCE returns the
   * chosen servers whatever their sync flag.
   */
  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule module) {
    ServerSelection selection = getServerSelection(module);
    if (ServerSelection.OFF.equals(selection)) {
      return Collections.emptyList();
    }
    if (ServerSelection.INSTANCE.equals(selection)) {
      return getSyncEnabledInstanceServers();
    }
    if (ServerSelection.MODULE.equals(selection)) {
      RemoteServerConfiguration remoteServer = getModuleSpecificRemoteServer(module);
      if (remoteServer != null) {
        return Collections.singletonList(remoteServer);
      } else {
        // Should not really reach this
        return Collections.emptyList();
      }
    }
    if (ServerSelection.EXPLICIT_INSTANCE.equals(selection)) {
      return getExplicitInstanceServers(module);
    }

    // Reached only by an enum value none of the checks above handles.
    throw new IllegalStateException("Invalid server selection");
  }

  /**
   * Any id the config already has is replaced with a fresh one; ArrayList.add returns true, so the
   * change is saved and announced.
   */
  public void added(@NotNull RemoteServerConfiguration config) {
    config.setId(serverIdCounter.incrementAndGet());
    if (instanceServers.add(config)) {
      onChange();
    }
  }

  /**
   * The object was changed in place, so saving just serializes the list again.
   */
  public void edited(@NotNull RemoteServerConfiguration config) {
    // config object is changed directly
    consoleLog.debug("Remote server edited [" + config + "]");
    onChange();
  }

  /**
   * Removal uses equals, and nothing is saved when no element matched; module explicit-id lists
   * are left as they are and filtered on read.
   */
  public void deleteServer(@NotNull RemoteServerConfiguration config) {
    if(instanceServers.remove(config)) {
      onChange();
    }
  }

  public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(@NotNull RemoteServerConfiguration config) {
    // See if any projects were using the server configuration
    List<IdeModule> projectsUsingServerExplicitly = getProjectsUsingServerExplicitly(config);
    log.debug("{} projects were explicitly using the server {}", projectsUsingServerExplicitly.size(), config);

    deleteServer(config);

    for (IdeModule module: projectsUsingServerExplicitly) {
      // See servers, if there are none, disable remoting
      List<RemoteServerConfiguration> remoteServers = getRemoteServersForModule(module);
      log.debug("Module {} has {} explicit workspace servers", module, remoteServers.size());
      if (remoteServers.isEmpty()) {
        disableRemotingBecauseExplicitServersDeleted(module);
      }
    }
  }

  /**
   * True only in EXPLICIT_INSTANCE mode when none of the stored ids resolves to a current server.
   */
  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    if (ServerSelection.EXPLICIT_INSTANCE.equals(getServerSelection(module))) {
      // Will be disabled, if servers list is empty
      List<RemoteServerConfiguration> instanceServers = getExplicitInstanceServers(module);

      if (instanceServers.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    // Setting INSTANCE also records it as the previous mode, so re-enabling the module later uses
    // instance servers.
    setServerSelection(module, ServerSelection.INSTANCE);
    module.disableRemoteServerSupport();
  }

  /**
   * The sync flag lives on the configuration objects, so this only saves and notifies.
   */
  public void syncEnabledChanged() {
    onChange();
  }

  @Override
  public String toString() {
    return "RemoteServers count: " + instanceServers.size();
  }

  private static volatile RemoteServerConfigurations instance;

  /**
   * Load and id repair run once, on the first call; if storage is absent then, load returns early
   * and the singleton stays empty.
   */
  @NotNull
  public synchronized static RemoteServerConfigurations getInstance() {
    if (instance == null) {
      instance = new RemoteServerConfigurations();
      instance.load();
      instance.addMissingIds();
    }
    return instance;
  }


  /**
   * First raises the counter to at least the largest stored id so new ids cannot collide. With
   * counter 2 and ids 5, none, none, the counter becomes 5 and the two servers get 6 and 7. Saves
   * only when ids were assigned.
   */
  private void addMissingIds() {
    List<RemoteServerConfiguration> noIdServers = new ArrayList<RemoteServerConfiguration>();
    Integer largestId = null;
    for (RemoteServerConfiguration config: instanceServers) {
      if (config.getId() == null) {
        noIdServers.add(config);
      } else {
        if (largestId == null || largestId < config.getId()) {
          largestId = config.getId();
        }
      }
    }
    if (largestId != null && serverIdCounter.get() < largestId) {
      log.warn("ServerIdCounter is at {}, however largest id for server was {}", serverIdCounter.get(), largestId);
      serverIdCounter.set(largestId);
    }
    if (!noIdServers.isEmpty()) {
      for (RemoteServerConfiguration config: noIdServers) {
        config.setId(serverIdCounter.incrementAndGet());
      }
      save();
    }
  }

  public void addListener(@NotNull ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull ChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * Saves before notifying, so listeners that read storage see the new state.
   */
  private void onChange() {
    save();

    for (ChangeListener listener : listeners) {
      listener.onRemoteServersChanged();
    }
  }

  private void load() {
    if (!IdeInstance.getInstance().hasStorage()) {
      return;
    }

    String counterVal = IdeInstance.getInstance().storage().getString(SETTINGS_KEY_SERVER_ID_COUNTER);
    serverIdCounter = new AtomicInteger(0);
    if (counterVal != null && !counterVal.isEmpty()) {
      try {
        // An unparsable counter leaves it at 0; addMissingIds then lifts it to the largest stored
        // id.
        serverIdCounter.set(Integer.valueOf(counterVal));
      } catch (NumberFormatException e) {
        log.error("Couldn't parse {}", counterVal);
      }
    }
    log.debug("Last value of serverIdCounter was {}", serverIdCounter.get());

    String jsonStr = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
    if (jsonStr == null || jsonStr.isEmpty()) {
      return;
    }

    // JSONValue.parse gives null for text it cannot parse, which is treated like no data.
    JSONObject rootObj = (JSONObject) JSONValue.parse(jsonStr);
    if (rootObj == null) {
      return;
    }

    JSONArray serverObjs = (JSONArray) rootObj.get(JSON_KEY_ROOT);
    if (serverObjs == null) {
      return;
    }

    for (Object o : serverObjs) {
      JSONObject serverObj = (JSONObject) o;
      // Entries for which fromJson returns null are skipped.
      RemoteServerConfiguration server = RemoteServerConfiguration.fromJson(serverObj);
      if (server != null) {
        instanceServers.add(server);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void save() {
    if (!IdeInstance.getInstance().hasStorage()) {
      return;
    }

    JSONObject rootObj = new JSONObject();

    JSONArray serverObjs = new JSONArray();
    for (RemoteServerConfiguration config: instanceServers) {
      serverObjs.add(config.toJson());
    }

    rootObj.put(JSON_KEY_ROOT, serverObjs);

    IdeInstance.getInstance().storage().setString(SETTINGS_KEY_SERVER_ID_COUNTER, String.valueOf(serverIdCounter.get()));
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY, rootObj.toJSONString());
  }

  AtomicInteger getServerIdCounter() {
    return serverIdCounter;
  }

  /**
   * Tells "never saved" (null) apart from a saved but empty selection ("").
   */
  boolean hasSavedExplicitServers(@NotNull IdeModule module) {
    return module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS) != null;
  }

  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule module) {
    List<RemoteServerConfiguration> servers = getInstanceServers();
    if (servers.isEmpty()) {
      return Collections.emptyList();
    }

    List<Pair<RemoteServerConfiguration, Boolean>> explicitServers = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>(servers.size());
    List<RemoteServerConfiguration> explicitlySelectedServers;
    if (hasSavedExplicitServers(module)) {
      explicitlySelectedServers = getExplicitInstanceServers(module);
    } else {
      // Nothing saved yet, so nothing is selected
      explicitlySelectedServers = Collections.emptyList();
    }
    for (RemoteServerConfiguration server: servers) {
      explicitServers.add(Pair.of(server, explicitlySelectedServers.contains(server)));
    }
    return explicitServers;
  }

  @NotNull
  public List<IdeModule> getProjectsUsingServerExplicitly(@NotNull RemoteServerConfiguration server) {
    if (server.getId() == null) {
      // Was never saved
      return Collections.emptyList();
    }
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    List<IdeModule> projects = new ArrayList<IdeModule>();
    for (IdeModule module: modules) {
      if (getServerSelection(module).equals(ServerSelection.EXPLICIT_INSTANCE)) {
        if (module.isRemoteServerSupportEnabled() && getExplicitInstanceServers(module).contains(server)) {
          projects.add(module);
        }
      }
    }
    return projects;
  }

  /**
   * Turns a MODULE-mode module into an EXPLICIT_INSTANCE module that references an instance
   * server, working through the singleton from getInstance rather than this.
   */
  public void migrateFromModuleToExplicitServer(@NotNull IdeModule module) {
    RemoteServerConfigurations settings = RemoteServerConfigurations.getInstance();
    ServerSelection selection = settings.getServerSelection(module);
    log.debug("Migrating module {}", module.getName());
    if (ServerSelection.MODULE.equals(selection)) {
      // Module specific option
      RemoteServerConfiguration moduleSpecificRemoteServer = settings.getModuleSpecificRemoteServer(module);
      if (moduleSpecificRemoteServer == null) {
        log.warn("Module {} has no module specific server to migrate", module.getName());
        return;
      }
      // The URL reduction and the id set by added apply to the object from makeCopy; nothing
      // writes it back to the module-specific storage entry.
      moduleSpecificRemoteServer = moduleSpecificRemoteServer.makeCopy();

      // Now URL collapsing
      URI reducedUrl = UriUtil.reduceToRootPath(moduleSpecificRemoteServer.getUrl());
      // When reduceToRootPath returns null, the original URL is kept.
      if (reducedUrl != null) {
        log.debug("Original URL was: {} new: {}", moduleSpecificRemoteServer.getUrl(), reducedUrl);
        moduleSpecificRemoteServer.setUrl(reducedUrl);
      }

      // Reuse an existing instance server with equal settings, if any
      RemoteServerConfiguration explicitRemoteServer = null;
      // The first instance server with equal settings is reused, so migrating modules that share a
      // server adds only one entry.
      for (RemoteServerConfiguration otherRemoteServer: settings.getInstanceServers()) {
        if (moduleSpecificRemoteServer.settingsEqual(otherRemoteServer)) {
          explicitRemoteServer = otherRemoteServer;
          break;
        }
      }

      if (explicitRemoteServer == null) {
        // added gives the new server an id and saves, which setExplicitInstanceServers needs.
        settings.added(moduleSpecificRemoteServer);
        explicitRemoteServer = moduleSpecificRemoteServer;
      }

      // We need an explicit entry!
      settings.setExplicitInstanceServers(module, Collections.singletonList(explicitRemoteServer));
      settings.setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);
    } else if (ServerSelection.OFF.equals(selection)) {
      if (ServerSelection.MODULE.equals(getPreviousServerSelection(module))) {
        // We don't want to restore nonexisting module option
        setPreviousServerSelection(module, ServerSelection.INSTANCE);
      }
    }
  }
}
