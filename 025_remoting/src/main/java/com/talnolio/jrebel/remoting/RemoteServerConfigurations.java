/*
 * Keeps the list of remote server configurations and each IDE module's choice of which of those
 * servers to use. The list is loaded once at construction, either from a JSON file in the user
 * home directory or from IDE instance storage, depending on a rebel property or the product. Every
 * mutating call saves the whole list back to the same store and then notifies the registered
 * ChangeListeners. Modules refer to servers by integer id, handed out from a shared counter that
 * is raised to at least the highest loaded id. Migration methods move servers and module id lists
 * from instance storage to the global file by matching server URLs.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class RemoteServerConfigurations {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfigurations.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfigurations.class);

  /**
   * Module storage key whose value is the key string of a ServerSelection; a missing value reads
   * back as OFF.
   */
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";
  // The last selection of the module that was not 'off'
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";
  /**
   * Module storage key for one server serialized by toStorageString, used only by the deprecated
   * MODULE selection.
   */
  private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";
  /**
   * Module storage key holding a comma-separated list of server ids, such as "3,7", that are
   * resolved against the instance server list.
   */
  private static final String SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.ExplicitInstanceRemoteServers";
  /**
   * IDE instance storage key for the JSON document of servers, in the same {"RemoteServers":
   * [...]} shape that toJson writes.
   */
  private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
  /**
   * IDE instance storage key for the last handed-out server id, kept so that ids are not reused
   * after a restart.
   */
  private static final String SETTINGS_KEY_SERVER_ID_COUNTER = "com.talnolio.jrebel.ide.RemoteServerIdCounter";
  private static final String JSON_KEY_ROOT = "RemoteServers";

  private static final String PROPERTY_USE_GLOBAL_STORE = "rebel.ide.global_remote_servers";
  /**
   * Looked up under the user home directory given by JRebelConfiguration, both when loading and
   * when saving.
   */
  private static final String GLOBAL_SERVERS_FILE_NAME = "jrebel-remote-servers.json";

  /**
   * Lets Eclipse-like clients set 'rebel.ide.overrideRemoteServerSelection=instance',
   * so that modules without a stored server selection use all sync enabled instance servers
   * instead of having to be configured one by one.
   */
  private static final String PROPERTY_OVERRIDE_REMOTE_SERVER_SELECTION = "rebel.ide.overrideRemoteServerSelection";

  /**
   * Replaced on each init call, so other objects should read it through getInstanceServers rather
   * than keep a reference.
   */
  private List<RemoteServerConfiguration> instanceServers;
  private List<ChangeListener> listeners = new ArrayList<>();
  /**
   * Holds the highest id handed out so far; new ids come from incrementAndGet, so the first one is
   * the current value plus one.
   */
  private AtomicInteger serverIdCounter = new AtomicInteger(0);

  // timestamp of last loaded global servers config file, in case it's been changed by another client
  private long globalServersLastModified = 0;

  /**
   * Loads the stored servers straight away, so the list is usable as soon as construction returns.
   */
  public RemoteServerConfigurations() {
    init();
  }

  private void parseBrokerServers(String brokerServers) {
    try {
      consoleLog.info("Loading remote servers from '{}'", brokerServers);
      Map<Integer, RemoteServerConfiguration> serverList = new HashMap<>();
      Map<String, RemoteServerConfiguration> existingServerBaseUrlList = new HashMap<>();

      JSONArray jsonArray = new JSONArray(brokerServers);
      for (Object rawObject : jsonArray) {
        JSONObject object = (JSONObject) rawObject;
        RemoteServerConfiguration config = RemoteServerConfiguration.fromJson(object);
        if (config != null) {
          serverList.put(config.getId(), config);
        }
      }

      consoleLog.info("Reloading list '{}'", brokerServers);
      onChange();

    } catch (JSONException e) {
      consoleLog.error("Failed to parse '{}'", brokerServers, e);
    }
  }

  /**
   * Also called on reload; addMissingIds may assign ids and save immediately if any loaded entry
   * has none.
   */
  private void init() {
    if (useGlobalStore()) {
      instanceServers = loadFromRebelBase();
    } else {
      // load fallback
      instanceServers = loadFromInstanceStore();
    }
    addMissingIds();
  }

  private boolean useGlobalStore() {
    // When the property is set, Boolean.parseBoolean decides, so only "true" in any letter case
    // selects the global file. When it is unset, Eclipse and VS Code default to the global file.
    String valueFromRebelConf = RebelConf.getProperty(PROPERTY_USE_GLOBAL_STORE);
    if (valueFromRebelConf == null) {
      return isEclipseLikeProduct();
    } else {
      return Boolean.parseBoolean(valueFromRebelConf);
    }
  }

  private static boolean isEclipseLikeProduct() {
    return isEclipseLikeProduct(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
  }

  private static boolean isEclipseLikeProduct(Product product) {
    // Eclipse and VS Code count as Eclipse-like
    return Stream.of(Product.ECLIPSE, Product.VSCODE).anyMatch(product::equals);
  }


  @NotNull
  public List<RemoteServerConfiguration> getInstanceServers() {
    List<RemoteServerConfiguration> result = new ArrayList<>();
    result.addAll(instanceServers);
    return result;
  }

  public boolean hasInstanceServers() {
    return !instanceServers.isEmpty();
  }

  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> enabled = new ArrayList<>();
    for (RemoteServerConfiguration remoteServer : getInstanceServers()) {
      if (remoteServer.isSyncEnabled()) {
        enabled.add(remoteServer);
      }
    }
    return enabled;
  }

  /**
   * Each old server missing from the new list is removed first through
   * deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers, which saves and notifies per
   * removal. The list is then rebuilt from the input, with ids given to entries that lack one, and
   * saved and notified once more.
   */
  public void replaceInstanceServers(@NotNull List<RemoteServerConfiguration> newServerList) {
    for (RemoteServerConfiguration oldServer : new ArrayList<>(instanceServers)) {
      if (!newServerList.contains(oldServer)) {
        log.debug("Server {} was removed", oldServer);
        // Go through all projects in the instance, and for explicit instance servers, remove ones deleted
        deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(oldServer);
      }
    }
    // Clearing after the removal loop matters, because that loop looks up module explicit id lists
    // against the current server list.
    instanceServers.clear();
    for (RemoteServerConfiguration input : newServerList) {
      if (input.getId() == null) {
        input.setId(serverIdCounter.incrementAndGet());
      }
    }
    instanceServers.addAll(newServerList);
    onChange();
  }

  public static interface ChangeListener {

    /**
     * Called after each change, and after the list has been saved when the change saves.
     */
    void onRemoteServersChanged();
  }

  public enum ServerSelection {
    OFF("off"),
    // "All instance servers"
    INSTANCE("instance"),
    // Explicitly configured list of servers private to this project
    EXPLICIT_INSTANCE("explicit"),
    @Deprecated
    MODULE("module");

    /**
     * Persisted string written to module storage; fromString maps it back to the constant.
     */
    String key;

    ServerSelection(String key) {
      this.key = key;
    }

    /**
     * Any string that matches no key, null included, maps to OFF, so a module with no stored
     * selection counts as off.
     */
    public static ServerSelection fromString(String key) {
      if (INSTANCE.key.equals(key)) {
        return INSTANCE;
      }
      if (MODULE.key.equals(key)) {
        return MODULE;
      }
      if (EXPLICIT_INSTANCE.key.equals(key)) {
        return EXPLICIT_INSTANCE;
      }
      return OFF;
    }
  }

  @NotNull
  public ServerSelection getServerSelection(@NotNull IdeModule module) {
    return ServerSelection.fromString(module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION));
  }

  /**
   * Any non-OFF choice is also recorded as the previous enabled selection, which
   * setServerSelectionEnabled restores when remoting is switched back on.
   */
  public void setServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection) {
    if (!ServerSelection.OFF.equals(selection)) {
      setPreviousServerSelection(module, selection);
    }
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, selection.key);
  }

  private void setPreviousServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection) {
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, selection.key);
  }

  /**
   * Makes it easier for the ui to simply flip a switch on/off and have the remote server selection logic toggled.
   */
  @NotNull
  public RemoteServerConfigurations.ServerSelection setServerSelectionEnabled(@NotNull IdeModule module, boolean enabled) {
    ServerSelection currentSelection = getServerSelection(module);
    // The negation binds before ==, so for example current INSTANCE and enabled=true gives true ==
    // true and returns without change.
    if (!currentSelection.equals(ServerSelection.OFF) == enabled) {
      // No change
      return currentSelection;
    }
    if (enabled) {
      ServerSelection previousEnabledSelection = getPreviousServerSelection(module);
      ServerSelection newSelection = previousEnabledSelection;
      if (ServerSelection.OFF.equals(previousEnabledSelection)) {
        newSelection = ServerSelection.INSTANCE;
      }

      // fall back to instance servers when no explicit servers remain
      if (ServerSelection.EXPLICIT_INSTANCE.equals(previousEnabledSelection) && getExplicitInstanceServers(module).isEmpty()) {
        log.info("Explicit servers were all removed for module {}, setting it to use instance servers", module);
        newSelection = ServerSelection.INSTANCE;
      }
      setServerSelection(module, newSelection);
      return newSelection;
    }
    setServerSelection(module, ServerSelection.OFF);
    return ServerSelection.OFF;
  }

  /**
   * Reads back the last non-OFF selection; it is OFF only when no selection other than OFF was
   * ever stored.
   */
  ServerSelection getPreviousServerSelection(@NotNull IdeModule module) {
    return ServerSelection.fromString(module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION));
  }

  @Nullable
  @Deprecated
  public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule module) {
    // Returns whatever fromStorageString gives for the stored string, including null when nothing
    // usable is stored.
    return RemoteServerConfiguration.fromStorageString(module.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER));
  }

  @Deprecated
  public void setModuleSpecificRemoteServer(@NotNull IdeModule module, @NotNull RemoteServerConfiguration server) {
    String asString = server.toStorageString();
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, asString);
  }

  /**
   * Only for server selection 'explicit' configurations. Sets what {@link RemoteServerConfiguration}'s under selected under the 'explicit' choice
   * of the ui.
   */
  public void setExplicitInstanceServers(@NotNull IdeModule module, @NotNull List<RemoteServerConfiguration> selected) {
    List<Integer> ids = new ArrayList<>();
    for (RemoteServerConfiguration explicitRemoteServerConfig : selected) {
      if (explicitRemoteServerConfig.getId() == null) {
        log.warn("Server {} is missing ID", explicitRemoteServerConfig);
        continue;
      }
      ids.add(explicitRemoteServerConfig.getId());
    }
    module.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(ids, ","));
  }

  /*
   * What servers, explicitly configured in the 'explicit' ui are current set under this {@link IdeModule}
   */
  @NotNull
  List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule module) {
    String idsAsString = module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    List<RemoteServerConfiguration> configs = new ArrayList<>();
    if (idsAsString == null || idsAsString.isEmpty()) {
      return Collections.emptyList();
    }
    List<Integer> selectedIds = new ArrayList<>();
    for (String id : StringUtils.split(idsAsString, ",")) {
      selectedIds.add(Integer.parseInt(id));
    }

    for (RemoteServerConfiguration globalServerConfig : getInstanceServers()) {
      if (selectedIds.contains(globalServerConfig.getId())) {
        configs.add(globalServerConfig);
      }
    }
    return configs;
  }

  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule module) {
    ServerSelection serverSelection = getServerSelection(module);
    if (ServerSelection.OFF.equals(serverSelection)) {
      // If there is no server selection stored for the module, then we can check if
      // it has previously had a server selection explicitly toggled on.
      // If it has a value, then it must be off, as it couldn't be disabled otherwise
      // If it has no value, then the selection was never manually configured and could need a fallback
      String storedString = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION);
      if (storedString == null) {
        Product product = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
        String overrideRemoteServerSelection = RebelConf.getString(PROPERTY_OVERRIDE_REMOTE_SERVER_SELECTION, null);
        // The fallback applies only when the selection was never stored, the product is Eclipse or
        // VS Code, and rebel.ide.overrideRemoteServerSelection equals "instance" in any letter
        // case.
        if (isEclipseLikeProduct(product) && ServerSelection.INSTANCE.key.equalsIgnoreCase(overrideRemoteServerSelection)) {
          List<RemoteServerConfiguration> fallback = getSyncEnabledInstanceServers();
          log.trace("falling back to sync enabled instance servers, count={}", fallback.size());
          return fallback;
        }
        log.trace("product={}, storedString={}, overrideRemoteServerSelection={}", product, storedString, overrideRemoteServerSelection);
      }
      return Collections.emptyList();
    } else if (ServerSelection.INSTANCE.equals(serverSelection)) {
      return getSyncEnabledInstanceServers();
    } else if (ServerSelection.MODULE.equals(serverSelection)) {
      RemoteServerConfiguration moduleSpecificServer = getModuleSpecificRemoteServer(module);
      return moduleSpecificServer != null ? Collections.singletonList(moduleSpecificServer) : Collections.<RemoteServerConfiguration>emptyList();
    } else if (ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
      return getExplicitInstanceServers(module);
    }
    // Only reachable if a new ServerSelection constant is added without a branch here.
    throw new IllegalStateException("Invalid server selection");
  }


  public void added(@NotNull RemoteServerConfiguration config) {
    added(Collections.singletonList(config));
  }

  /**
   * Every config gets a fresh id, overwriting any id it already had, before it is appended. The
   * expression sets changed to true as soon as any add returns true and keeps it true afterwards,
   * so one successful add is enough to save and notify once.
   */
  public void added(@NotNull List<RemoteServerConfiguration> newConfigs) {
    boolean changed = false;
    for (RemoteServerConfiguration config : newConfigs) {
      config.setId(serverIdCounter.incrementAndGet());
      changed = !instanceServers.add(config) && !changed ? false : true;
    }
    if (changed) {
      onChange();
    }
  }

  /**
   * Makes no change itself: it saves the list as it now stands and notifies listeners. Edits made
   * on an object taken from getInstanceServers are therefore persisted, because that object is
   * also in the stored list.
   */
  public void edited(@NotNull RemoteServerConfiguration config) {
    consoleLog.debug("Remote server edited [" + config + "]");
    onChange();
  }

  /**
   * Saves and notifies only when remove actually found the server, so deleting an unknown server
   * has no effect.
   */
  public void deleteServer(@NotNull RemoteServerConfiguration serverToRemove) {
    if (instanceServers.remove(serverToRemove)) {
      onChange();
    }
  }

  /**
   * The modules using the server are collected before it is deleted, because after deletion its id
   * no longer resolves and those modules could not be found. A module whose explicit list becomes
   * empty then gets remoting disabled instead of silently falling back to all servers.
   */
  public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(@NotNull RemoteServerConfiguration oldServer) {
    List<IdeModule> projectsUsingServerExplicitly = getProjectsUsingServerExplicitly(oldServer);
    log.debug("{} projects were explicitly using the server {}", projectsUsingServerExplicitly.size(), oldServer);
    deleteServer(oldServer);
    for (IdeModule projectToDecouple : projectsUsingServerExplicitly) {
      List<RemoteServerConfiguration> remoteServersForModule = getRemoteServersForModule(projectToDecouple);
      log.debug("Module {} has {} explicit workspace servers", projectToDecouple, remoteServersForModule.size());
      // If the last explicit configuration is deleted, just disable remoting, instead of promoting to all available workspace configurations
      if (remoteServersForModule.isEmpty()) {
        disableRemotingBecauseExplicitServersDeleted(projectToDecouple);
      }
    }
  }

  /**
   * If an explicit servers was deleted from the app, or set of servers, the ui might want to decouple remote servers from projects.
   * In this use case, we should disable remote server specific for that project if it is pointing to servers that do not exist anymore.
   */
  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    if (ServerSelection.EXPLICIT_INSTANCE.equals(getServerSelection(module)) && getExplicitInstanceServers(module).isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Setting INSTANCE first also records it as the previous selection, so turning the module back
   * on later uses all instance servers rather than the emptied explicit list.
   */
  public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    setServerSelection(module, ServerSelection.INSTANCE);
    module.disableRemoteServerSupport();
  }

  /**
   * Only saves and notifies; the sync flag is expected to be already changed on the configuration
   * object.
   */
  public void syncEnabledChanged() {
    onChange();
  }

  public String toString() {
    // The null guard covers toString being called while the list is not yet assigned.
    return "RemoteServers count: " + (instanceServers == null ? "N/A" : instanceServers.size());
  }

  /**
   * Raises the counter to the highest id found, then gives each entry without an id the next value
   * and saves only if some entry was changed. Example: ids 3, none and 7 with counter 0 set the
   * counter to 7, and the entry without an id gets 8. The global file stores no counter, so this
   * scan is how the counter is restored from it.
   */
  private void addMissingIds() {
    List<RemoteServerConfiguration> changed = new ArrayList<>();
    Integer maxId = null;

    for (RemoteServerConfiguration config : instanceServers) {
      if (config.getId() == null) {
        changed.add(config);
      } else if (maxId == null || maxId < config.getId()) {
        maxId = config.getId();
      }
    }

    // The counter is only raised here, never lowered, so a higher value already restored from
    // instance storage is kept.
    if (maxId != null && serverIdCounter.get() < maxId) {
      log.debug("Setting serverIdCounter to {}, was {}", maxId, serverIdCounter.get());
      serverIdCounter.set(maxId);
    }

    if (!changed.isEmpty()) {
      log.warn("Remote servers {} have empty id", changed);
      for (RemoteServerConfiguration config : changed) {
        config.setId(serverIdCounter.incrementAndGet());
      }
      save();
    }
  }

  public void addListener(@NotNull RemoteServerConfigurations.ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull RemoteServerConfigurations.ChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * Saving happens before notification, so listeners that read the store see the new state. Reload
   * and module migration pass false because the server list itself is unchanged or was just read.
   */
  private void onChange(boolean save) {
    if (save) {
      save();
    }
    for (RemoteServerConfigurations.ChangeListener listener : listeners) {
      listener.onRemoteServersChanged();
    }
  }

  private void onChange() {
    onChange(true);
  }

  @NotNull
  List<RemoteServerConfiguration> loadFromRebelBase() {
    List<RemoteServerConfiguration> result = new ArrayList<>();
    File remoteServersFile = new File(JRebelConfiguration.getUserHomeDir(), GLOBAL_SERVERS_FILE_NAME);
    if (!remoteServersFile.exists()) {
      log.info("Remote servers file '{}' does not exist", remoteServersFile);
      return result;
    }
    if (!remoteServersFile.isFile()) {
      log.warn("Remote servers file '{}' is not a file", remoteServersFile);
      return result;
    }
    try {
      log.info("Loading remote servers from '{}'", remoteServersFile);
      String inputContent = new String(Files.readAllBytes(remoteServersFile.toPath()), StandardCharsets.UTF_8);
      JSONArray jsonArray = (JSONArray) new JSONObject(inputContent).get(JSON_KEY_ROOT);
      for (Object rawObject : jsonArray) {
        JSONObject object = (JSONObject) rawObject;
        RemoteServerConfiguration config = RemoteServerConfiguration.fromJson(object);
        if (config != null) {
          result.add(config);
        }
      }
    } catch (IOException | JSONException e) {
      log.error("Failed to parse '{}'", remoteServersFile, e);
    }
    log.trace("Read {} remote servers from '{}'", result.size(), result);
    return result;
  }

  @Deprecated
  @NotNull
  List<RemoteServerConfiguration> loadFromInstanceStore()  {
    List<RemoteServerConfiguration> result = new ArrayList<>();
    String lastIdStored = IdeInstance.getInstance().storage().getString(SETTINGS_KEY_SERVER_ID_COUNTER);
    if (lastIdStored != null && !lastIdStored.isEmpty()) {
      try {
        serverIdCounter.accumulateAndGet(Integer.parseInt(lastIdStored), Math::max);
      } catch (NumberFormatException e) {
        log.error("Couldn't parse {}", lastIdStored);
      }
    }
    log.debug("Last value of serverIdCounter was {}", serverIdCounter.get());

    String json = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
    if (json == null || json.isEmpty()) {
      return result;
    }
    try {
      JSONObject configs = new JSONObject(json);
      JSONArray jsonArray = (JSONArray) configs.get(JSON_KEY_ROOT);
      if (jsonArray == null) {
        return result;
      }
      for (Object rawObject : jsonArray) {
        JSONObject object = (JSONObject) rawObject;
        RemoteServerConfiguration config = RemoteServerConfiguration.fromJson(object);
        if (config != null) {
          result.add(config);
        }
      }
    } catch (JSONException e) {
      log.error("Couldn't parse {}", json, e);
    }
    return result;
  }

  /**
   * Reloads only when the file is newer than the time last seen, so repeated calls with no outside
   * change do nothing. Listeners are notified without saving, because the data was just read from
   * that file.
   */
  private void reloadGlobalStorage() {
    File remoteServersFile = new File(JRebelConfiguration.getUserHomeDir(), "jrebel-remote-servers.json");
    if (!remoteServersFile.isFile()) {
      return;
    }
    long lastModified = remoteServersFile.lastModified();
    if (lastModified > globalServersLastModified) {
      globalServersLastModified = lastModified;
      init();
      onChange(false);
    }
  }

  /**
   * Runs the check on the shared scheduler, so this returns before the reload happens and
   * listeners are called from the executor's thread.
   */
  public void reloadGlobalStorageAsync() {
    SharedScheduler.getExecutor().execute(this::reloadGlobalStorage);
  }

  /**
   * The target store is chosen again on every save, in the same way as in init, so a save goes to
   * the same place the list was loaded from as long as the setting does not change.
   */
  private void save() {
    String updated = toJson(instanceServers);
    if (useGlobalStore()) {
      saveToRebelBase(updated);
    } else {
      // fallback
      saveToIdeInstance(updated);
    }
  }

  @Deprecated
  void saveToIdeInstance(String updated) {
    log.debug("Storing remote server config to IDE storage");
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY_SERVER_ID_COUNTER, String.valueOf(serverIdCounter.get()));
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY, updated);
  }

  /**
   * Overwrites the whole file with the JSON in UTF-8, matching the charset the loader uses. Write
   * errors are logged and not thrown to the caller. Recording the current time afterwards lets
   * reloadGlobalStorage skip this process's own write.
   */
  void saveToRebelBase(String updated) {
    File remoteServersFile = new File(JRebelConfiguration.getUserHomeDir(), GLOBAL_SERVERS_FILE_NAME);
    try (OutputStream os = new FileOutputStream(remoteServersFile);) {
      log.debug("Storing remote server config to '{}'", remoteServersFile);
      os.write(updated.getBytes("UTF-8"));
    } catch (IOException e) {
      log.error("Failed to write '{}'", remoteServersFile);
    }
    globalServersLastModified = System.currentTimeMillis();
  }


  @NotNull
  static String toJson(List<RemoteServerConfiguration> configurations) {
    JSONObject json = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (RemoteServerConfiguration generated : configurations) {
      jsonArray.put(generated.toJson());
    }
    json.put(JSON_KEY_ROOT, jsonArray);
    return json.toString();
  }

  /**
   * Returns the live counter, so changes made through it affect the ids given out afterwards.
   */
  AtomicInteger getServerIdCounter() {
    return serverIdCounter;
  }


  /**
   * Whether the module has an explicit server list stored, even an empty one.
   */
  boolean hasSavedExplicitServers(@NotNull IdeModule module) {
    // Counts an empty stored string as saved; only a missing value returns false.
    return module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS) != null;
  }

  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule module) {
    List<RemoteServerConfiguration> instanceServers = getInstanceServers();
    if (instanceServers.isEmpty()) {
      return Collections.emptyList();
    }
    List<Pair<RemoteServerConfiguration, Boolean>> options = new ArrayList<>(instanceServers.size());
    List<RemoteServerConfiguration> explicitSelections;
    if (hasSavedExplicitServers(module)) {
      explicitSelections = getExplicitInstanceServers(module);
    } else {
      explicitSelections = Collections.emptyList();
    }

    for (RemoteServerConfiguration instanceServer : instanceServers) {
      options.add(Pair.of(instanceServer, explicitSelections.contains(instanceServer)));
    }
    return options;
  }

  /**
   * Lists all loaded IDE modules with remote server support enabled where the given server configuration is set explicitly
   * ( not including other states, such as instance level configuration )
   */
  @NotNull
  public List<IdeModule> getProjectsUsingServerExplicitly(@NotNull RemoteServerConfiguration config) {
    if (config.getId() == null) {
      return Collections.emptyList();
    }
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    List<IdeModule> modulesWithServer = new ArrayList<>();
    for (IdeModule module : modules) {
      // only explicit servers are relevant
      if (!getServerSelection(module).equals(RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE)) {
        continue;
      }
      if (!module.isRemoteServerSupportEnabled()) {
        continue;
      }
      if (getExplicitInstanceServers(module).contains(config)) {
        modulesWithServer.add(module);
      }
    }
    return modulesWithServer;
  }

  public void migrateInstanceToGlobal() {
    // merge the instance store servers into the global ones, skipping already known URLs
    List<RemoteServerConfiguration> fromInstanceSWithDeprecationClarity = loadFromInstanceStore();
    // With no global servers, the instance servers are adopted with their existing ids, so module
    // explicit lists that refer to those ids keep working.
    if (instanceServers.isEmpty()) {
      log.debug("Clean migration from instance servers to new global servers file");
      instanceServers = fromInstanceSWithDeprecationClarity;
    } else {
      log.debug("Migrating and merging instance store servers while some global ones exist");
      Set<String> existingURLSlist = new HashSet<>();
      // URLs are compared as String.valueOf, so a null URL becomes "null" and matches another null
      // URL.
      for (RemoteServerConfiguration rc : instanceServers) {
        existingURLSlist.add(String.valueOf(rc.getUrl()));
        // TODO add 'brokerId' to compare entries
      }
      for (RemoteServerConfiguration toMerge : fromInstanceSWithDeprecationClarity) {
        if (!existingURLSlist.contains(String.valueOf(toMerge.getUrl()))) {
          // Merged servers get new ids so they cannot clash with the existing global ones; module
          // explicit lists need migrateExplicitInstanceToExplicitGlobal to follow them.
          toMerge.setId(serverIdCounter.incrementAndGet());
          instanceServers.add(toMerge);
        }
      }
    }
    // Fills any ids still missing; onChange then saves the merged list to the store chosen by
    // useGlobalStore.
    addMissingIds();
    onChange();
  }

  /**
   * Translates a module's stored ids from the old instance-store servers to the matching global
   * servers by URL. Example: stored "2,5", where old id 2 has URL A and the global server with URL
   * A has id 9, and old id 5 has no global match, gives "9", with an error logged for id 5. A
   * module with no stored ids is left untouched.
   */
  public void migrateExplicitInstanceToExplicitGlobal(IdeModule module) {
    // servers are matched to their migrated global counterparts by URL
    List<RemoteServerConfiguration> fromInstanceSWithDeprecationClarity = loadFromInstanceStore();
    String oldModuleServerConfigurationString = module.storage()
        .getString(RemoteServerConfigurations.SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    if (oldModuleServerConfigurationString == null || oldModuleServerConfigurationString.isEmpty()) {
      return;
    }
    Set<Integer> oldServersIds = new HashSet<>();
    for (String config : StringUtils.split(oldModuleServerConfigurationString, ",")) {
      oldServersIds.add(Integer.parseInt(config));
    }

    Map<String, RemoteServerConfiguration> newGlobalServersWithURLkeys = new HashMap<>();
    // When several global servers share a URL, the later one in the list overwrites the earlier in
    // this map, so that one is used.
    for (RemoteServerConfiguration newServerConfig : instanceServers) {
      newGlobalServersWithURLkeys.put(String.valueOf(newServerConfig.getUrl()), newServerConfig);
      // TODO add 'brokerId' to compare entries
    }

    List<Integer> newExplicitServerList = new ArrayList<>();

    for (RemoteServerConfiguration instanceSSConfig : fromInstanceSWithDeprecationClarity) {
      // Stored ids that match no old instance-store server are dropped without a log entry.
      if (oldServersIds.contains(instanceSSConfig.getId())) {
        RemoteServerConfiguration migrated = newGlobalServersWithURLkeys.get(String.valueOf(instanceSSConfig.getUrl()));
        if (migrated == null) {
          log.error("Module '{}' has explicitly configured server '{}' but it hasn't been migrated to global store", module.getName(),
              instanceSSConfig);
          continue;
        }
        newExplicitServerList.add(migrated.getId());
      }
    }

    log.debug("Migrated module '{}' explicit server id-s '{}' to '{}'", module.getName(), oldServersIds, newExplicitServerList);
    // The new list follows the order of the old instance-store servers, not the order of the
    // stored ids.
    module.storage().setString(RemoteServerConfigurations.SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS,
        StringUtils.join(newExplicitServerList, ","));
    onChange(false); // the explicit server ids live in module storage, so the server list needs no saving
  }

}
