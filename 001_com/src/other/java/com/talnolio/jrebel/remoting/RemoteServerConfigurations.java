/*
 * Keeps the IDE's shared list of remote server configurations and each module's choice of which of
 * them it syncs to. On construction the list is read either from a JSON file in the user home
 * directory or from IDE instance storage, as chosen by useGlobalStore, and any server without an
 * id gets one from a shared counter. Changes made through added, edited, deleteServer,
 * syncEnabledChanged and migrateInstanceToGlobal go through onChange, which writes the list back
 * to the same store and then notifies registered listeners. Per-module settings are plain strings
 * in the module's storage. reloadGlobalStorage rereads the file when its modification time
 * advances, notifying without saving.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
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
   * Keys into each module's own storage: the current selection, the last non-OFF selection, the
   * deprecated single module server and the comma-separated explicit server ids.
   */
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";
  private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";
  private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";
  private static final String SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.ExplicitInstanceRemoteServers";

  /**
   * Keys into IDE instance storage, used only when the global file store is not in use.
   */
  private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
  private static final String SETTINGS_KEY_SERVER_ID_COUNTER = "com.talnolio.jrebel.ide.RemoteServerIdCounter";
  private static final String JSON_KEY_ROOT = "RemoteServers";

  private static final String PROPERTY_USE_GLOBAL_STORE = "rebel.ide.global_remote_servers";
  private static final String GLOBAL_SERVERS_FILE_NAME = "jrebel-remote-servers.json";

  /**
   * The live server list; getInstanceServers hands out this same object, and init and
   * migrateInstanceToGlobal replace it wholesale.
   */
  private List<RemoteServerConfiguration> instanceServers;
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
  /**
   * New ids come from incrementAndGet, so a server gets counter+1; the counter is only ever
   * raised, never lowered, including across init calls.
   */
  private AtomicInteger serverIdCounter = new AtomicInteger(0);
  /**
   * Millisecond timestamp of the global file last seen or written; starting at 0 means the first
   * reloadGlobalStorage on an existing file always reloads.
   */
  private long globalServersLastModified = 0L;

  public RemoteServerConfigurations() {
    // Loading happens eagerly here, and addMissingIds may already save if loaded servers lacked
    // ids.
    init();
  }

  private void init() {
    // Called by the constructor and again by reloadGlobalStorage; the store is re-decided on every
    // call.
    if (useGlobalStore()) {
      this.instanceServers = loadFromRebelBase();
    } else {
      this.instanceServers = loadFromInstanceStore();
    }
    addMissingIds();
  }

  private boolean useGlobalStore() {
    // When the property is unset, only the Eclipse product uses the global file; otherwise any
    // value other than "true" (ignoring case) selects instance storage.
    String prop = RebelConf.getProperty(PROPERTY_USE_GLOBAL_STORE);
    // By default use global store in Eclipse
    if (prop == null) {
      return JRebelClientAdapter.getInstance().getClientSettings().getProduct().equals(Product.ECLIPSE);
    }
    return Boolean.parseBoolean(prop);
  }

  public enum ServerSelection {
    OFF("off"),
    INSTANCE("instance"),
    EXPLICIT_INSTANCE("explicit"),
    @Deprecated
    MODULE("module");

    String key;

    ServerSelection(String key) {
      this.key = key;
    }

    /**
     * Null or any unknown key maps to OFF, so a module that was never configured reads as OFF.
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

  public interface ChangeListener {
    void onRemoteServersChanged();
  }

  // region getters

  @NotNull
  public List<RemoteServerConfiguration> getInstanceServers() {
    return instanceServers;
  }

  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration server : instanceServers) {
      if (server.isSyncEnabled()) {
        result.add(server);
      }
    }
    return result;
  }

  @NotNull
  public ServerSelection getServerSelection(@NotNull IdeModule module) {
    String serverSelectionValue = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION);
    return ServerSelection.fromString(serverSelectionValue);
  }

  /**
   * @param module module to set for
   * @param selectionType use OFF to disable server, use anything else to enable

   */
  public void setServerSelection(@NotNull IdeModule module,
                                 @NotNull ServerSelection selectionType) {
    // Remembering the last enabled selection only for non-OFF values lets
    // setServerSelectionEnabled restore it after a later disable.
    if (!ServerSelection.OFF.equals(selectionType)) {
      setPreviousServerSelection(module, selectionType);
    }
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, selectionType.key);
  }

  private void setPreviousServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selectionType) {
    module.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, selectionType.key);
  }

  /**
   * Enables or disables the server according to past settings.
   */
  @NotNull
  public ServerSelection setServerSelectionEnabled(@NotNull IdeModule module, boolean enabled) {
    ServerSelection currentSelection = getServerSelection(module);
    // Returns unchanged when the requested state already holds, e.g. current INSTANCE with
    // enabled=true returns INSTANCE and writes nothing.
    if (!currentSelection.equals(ServerSelection.OFF) == enabled) return currentSelection;

    if (enabled) {
      ServerSelection previousServers = getPreviousServerSelection(module);
      ServerSelection selection;
      // A previous value of OFF means no enabled selection was ever stored, so the default is
      // instance servers.
      if (ServerSelection.OFF.equals(previousServers)) {
        selection = ServerSelection.INSTANCE;
      } else {
        selection = previousServers;
      }

      // getExplicitInstanceServers drops ids whose servers no longer exist, so an explicit
      // selection whose servers were all deleted falls back to INSTANCE.
      if (ServerSelection.EXPLICIT_INSTANCE.equals(previousServers) && getExplicitInstanceServers(module).isEmpty()) {
        log.info("Explicit servers were all removed for module {}, setting it to use instance servers", module);
        selection = ServerSelection.INSTANCE;
      }
      setServerSelection(module, selection);
      return selection;
    } else {
      // Disabling stores OFF only; the previous enabled selection is left in place for
      // re-enabling.
      setServerSelection(module, ServerSelection.OFF);
    }
    return ServerSelection.OFF;
  }

  ServerSelection getPreviousServerSelection(@NotNull IdeModule module) {
    String serverSelectionValue = module.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION);
    return ServerSelection.fromString(serverSelectionValue);
  }

  @Deprecated
  @Nullable
  public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule module) {
    String serializedServer = module.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER);
    return RemoteServerConfiguration.fromStorageString(serializedServer);
  }

  @Deprecated
  public void setModuleSpecificRemoteServer(@NotNull IdeModule module,
                                            @NotNull RemoteServerConfiguration remoteServerParameters) {
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, remoteServerParameters.toStorageString());
  }

  @Deprecated
  public void deleteModuleSpecificRemoteServer(@NotNull IdeModule module) {
    module.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, null);
  }

  public void setExplicitInstanceServers(@NotNull IdeModule module, @NotNull List<RemoteServerConfiguration> servers) {
    // Ids are joined with commas, e.g. servers with ids 2 and 5 store "2,5"; an empty list stores
    // an empty string, which reads back as no servers.
    List<Integer> ids = new ArrayList<Integer>();
    for (RemoteServerConfiguration server : servers) {
      if (server.getId() == null) {
        log.warn("Server {} is missing ID", server);
        continue;
      }
      ids.add(server.getId());
    }
    module.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(ids, ","));
  }

  @NotNull
  List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule module) {
    String configuredIds = module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    // Null means never saved and empty means saved with no servers; both yield no explicit
    // servers.
    if (configuredIds == null || configuredIds.isEmpty()) {
      return Collections.emptyList();
    }
    List<Integer> ids = new ArrayList<Integer>();
    for (String id : StringUtils.split(configuredIds, ",")) {
      // Entries must be integers; a non-numeric entry throws NumberFormatException to the caller.
      ids.add(Integer.parseInt(id));
    }
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    // Output follows instance-list order, not stored order: stored "5,2" with instance ids [2,5,9]
    // gives servers 2 then 5, and ids of deleted servers simply vanish.
    for (RemoteServerConfiguration instanceServer : getInstanceServers()) {
      if (ids.contains(instanceServer.getId())) {
        result.add(instanceServer);
      }
    }
    return result;
  }

  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule module) {
    ServerSelection serverSelection = getServerSelection(module);
    if (ServerSelection.OFF.equals(serverSelection)) {
      return Collections.emptyList();
    } else if (ServerSelection.INSTANCE.equals(serverSelection)) {
      // Instance mode filters by the sync flag, whereas explicit mode below returns chosen servers
      // whatever their sync flag.
      return getSyncEnabledInstanceServers();
    } else if (ServerSelection.MODULE.equals(serverSelection)) {
      RemoteServerConfiguration moduleRemoteServer = getModuleSpecificRemoteServer(module);
      if (moduleRemoteServer != null) {
        return Collections.singletonList(moduleRemoteServer);
      }
      return Collections.emptyList();
    } else if (ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
      return getExplicitInstanceServers(module);
    }
    // Each of the four enum values is handled above, so this is reached only if a value is added
    // without a branch here.
    throw new IllegalStateException("Invalid server selection");
  }

  // endregion getters

  // region listeners for server changes, calls onChange()

  public void added(@NotNull RemoteServerConfiguration server) {
    added(Collections.singletonList(server));
  }

  /**
   * Every server gets a fresh id, even one it already had; an empty list triggers no save and no
   * notification.
   */
  public void added(@NotNull List<RemoteServerConfiguration> servers) {
    boolean changed = false;
    for (RemoteServerConfiguration server : servers) {
      server.setId(serverIdCounter.incrementAndGet());
      boolean added = instanceServers.add(server);
      changed = changed || added;
    }
    if (changed) {
      onChange();
    }
  }

  /**
   * The caller has already changed the object in place; this only persists the list and notifies
   * listeners.
   */
  public void edited(@NotNull final RemoteServerConfiguration remoteServerConfiguration) {
    consoleLog.debug("Remote server edited [" + remoteServerConfiguration + "]");
    onChange();
  }

  public void deleteServer(@NotNull RemoteServerConfiguration server) {
    // Saving and notifying happen only when the server was in the list, as judged by its equals.
    boolean changed = instanceServers.remove(server);
    if (changed) {
      onChange();
    }
  }

  public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(
    @NotNull final RemoteServerConfiguration toRemove) {
    // Affected modules must be found before deleting, because afterwards the server is no longer
    // in the instance list and so no longer appears among any module's explicit servers.
    List<IdeModule> projectsWithExplicitServerConfig = getProjectsUsingServerExplicitly(toRemove);
    log.debug("{} projects were explicitly using the server {}", projectsWithExplicitServerConfig.size(), toRemove);
    deleteServer(toRemove);
    for (IdeModule project : projectsWithExplicitServerConfig) {
      // After the delete, an empty list for such a module means the removed server was its last
      // explicit one.
      List<RemoteServerConfiguration> configured = getRemoteServersForModule(project);
      log.debug("Module {} has {} explicit workspace servers", project, configured.size());
      // if that was the last server used by this project, deconfigure their remote server support
      if (!configured.isEmpty()) {
        continue;
      }
      disableRemotingBecauseExplicitServersDeleted(project);
    }
  }

  /**
   * If we removed the last enabled server for a module that uses explicitly set servers -> set them to use instance servers.
   */
  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    // if earlier were explicitly in use and we deleted the last explicitly used module, disable remoting
    if (!ServerSelection.EXPLICIT_INSTANCE.equals(getServerSelection(module))) {
      return false;
    }
    List<RemoteServerConfiguration> explicitServers = getExplicitInstanceServers(module);
    if (explicitServers.isEmpty()) {
      return true;
    }
    return false;
  }

  public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    // Switching to INSTANCE first also stores INSTANCE as the previous enabled selection, so
    // re-enabling later uses instance servers.
    setServerSelection(module, ServerSelection.INSTANCE);
    module.disableRemoteServerSupport();
  }

  public void syncEnabledChanged() {
    onChange();
  }

  // endregion listeners

  @Override
  public String toString() {
    return "RemoteServers count: " + instanceServers.size();
  }

  /**
   * If some existing remote server has no ID, set the ids
   */
  private void addMissingIds() {
    // First pass collects id-less servers and the largest existing id. Example: ids 3 and 7 plus
    // one id-less server with counter 0 sets the counter to 7 and gives the id-less one 8.
    List<RemoteServerConfiguration> addIds = new ArrayList<RemoteServerConfiguration>();
    Integer largestId = null;
    for (RemoteServerConfiguration server : instanceServers) {
      if (server.getId() == null) {
        addIds.add(server);
      } else if (largestId == null || largestId < server.getId()) {
        largestId = server.getId();
      }
    }
    // If the loaded values did not contain a counter
    if (largestId != null && serverIdCounter.get() < largestId) {
      log.debug("Setting serverIdCounter to {}, was {}", largestId, serverIdCounter.get());
      serverIdCounter.set(largestId);
    }
    if (!addIds.isEmpty()) {
      log.warn("Remote servers {} have empty id", addIds);
      for (RemoteServerConfiguration server : addIds) {
        server.setId(serverIdCounter.incrementAndGet());
      }
      // Saving only when ids were assigned keeps a plain load from rewriting the store.
      save();
    }
  }

  public void addListener(@NotNull ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull ChangeListener listener) {
    listeners.remove(listener);
  }

  // region read/write storage

  private void onChange(boolean save) {
    // onChange(false) is used after reloading or id remapping, where writing the server list back
    // is not wanted.
    if (save) {
      save();
    }
    for (ChangeListener listener : listeners) {
      listener.onRemoteServersChanged();
    }
  }

  private void onChange() {
    this.onChange(true);
  }

  @NotNull
  List<RemoteServerConfiguration> loadFromRebelBase() {
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();

    // Same file path as saveToRebelBase and reloadGlobalStorage.
    File file = new File(JRebelConfiguration.getUserHomeDir(), GLOBAL_SERVERS_FILE_NAME);

    if (!file.exists()) {
      log.info("Remote servers file '{}' does not exist", file);
      return result;
    }
    if (!file.isFile()) {
      log.warn("Remote servers file '{}' is not a file", file);
      return result;
    }
    // A file lacking the RemoteServers key makes the loop throw NullPointerException, which is
    // caught along with I/O and parse errors; servers added before a failure are kept.
    try (Reader reader = new FileReader(file)) {
      log.info("Loading remote servers from '{}'", file);
      JSONObject json = (JSONObject) new JSONParser().parse(reader);
      JSONArray jsonServers = (JSONArray) json.get(JSON_KEY_ROOT);
      for (Object jsonServer : jsonServers) {
        // Entries for which fromJson returns null are skipped.
        RemoteServerConfiguration server = RemoteServerConfiguration.fromJson((JSONObject) jsonServer);
        if (server != null) {
          result.add(server);
        }
      }
    } catch (NullPointerException | IOException | ParseException e) {
      log.error("Failed to parse '{}'", file, e);
    }
    log.trace("Read {} remote servers from '{}'", result.size(), result);
    return result;
  }

  @Deprecated
  @NotNull
  List<RemoteServerConfiguration> loadFromInstanceStore() {
    List<RemoteServerConfiguration> instanceServers;
    String value;
    instanceServers = new ArrayList<RemoteServerConfiguration>();
    // The stored counter can only raise the current one; an unparsable value is logged and
    // ignored.
    value = IdeInstance.getInstance().storage().getString(SETTINGS_KEY_SERVER_ID_COUNTER);
    if (value != null && !value.isEmpty()) {
      try {
        serverIdCounter.set(Math.max(serverIdCounter.get(), Integer.parseInt(value)));
      } catch (NumberFormatException ex) {
        log.error("Couldn't parse {}", value);
      }
    }
    log.debug("Last value of serverIdCounter was {}", serverIdCounter.get());
    value = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
    if (value == null || value.isEmpty()) {
      return instanceServers;
    }
    // JSONValue.parse returns null rather than throwing on text it cannot parse, which this check
    // turns into an empty list.
    JSONObject json = (JSONObject) JSONValue.parse(value);
    if (json == null) {
      return instanceServers;
    }
    JSONArray jsonServers = (JSONArray) json.get(JSON_KEY_ROOT);
    if (jsonServers == null) {
      return instanceServers;
    }
    for (Object jsonServer : jsonServers) {
      RemoteServerConfiguration server = RemoteServerConfiguration.fromJson((JSONObject) jsonServer);
      if (server != null) {
        instanceServers.add(server);
      }
    }
    return instanceServers;
  }

  /**
   * Does nothing when the file is absent or is not a regular file.
   */
  final void reloadGlobalStorage() {
    File file = new File(JRebelConfiguration.getUserHomeDir(), GLOBAL_SERVERS_FILE_NAME);
    if (! file.isFile()) {
      return;
    }
    long lastModified = file.lastModified();
    // Strictly newer only; since saveToRebelBase records the current time after writing, this
    // object's own writes do not normally trigger a reload.
    if (lastModified > globalServersLastModified) {
      globalServersLastModified = lastModified;
      // reload data
      init();
      // init has replaced the list, so listeners are told without saving the data just read back
      // to the store.
      onChange(false);
    }
  }

  public void reloadGlobalStorageAsync() {
    // Returns at once; the reload and any listener calls run on the shared executor's thread.
    SharedScheduler.getExecutor().execute(this::reloadGlobalStorage);
  }

  private void save() {
    // Routes by the same useGlobalStore decision as init, so data goes back to the store it was
    // read from unless the property changed meanwhile.
    String json = toJson(instanceServers);
    if (useGlobalStore()) {
      saveToRebelBase(json);
    } else {
      saveToIdeInstance(json);
    }
  }

  /**
   * Store data to IDE instance storage.
   */
  @Deprecated
  void saveToIdeInstance(String json) {
    log.debug("Storing remote server config to IDE storage");
    // The counter is stored beside the list so ids stay unique after a restart even if the
    // highest-id server was deleted.
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY_SERVER_ID_COUNTER, String.valueOf(serverIdCounter.get()));
    IdeInstance.getInstance().storage().setString(SETTINGS_KEY, json);
  }

  void saveToRebelBase(String json) {
    File file = new File(JRebelConfiguration.getUserHomeDir(), GLOBAL_SERVERS_FILE_NAME);
    // FileOutputStream replaces the whole file, written as UTF-8 bytes; on failure the error is
    // logged and the timestamp is still updated.
    try (OutputStream fileStream = new FileOutputStream(file)) {
      log.debug("Storing remote server config to '{}'", file);
      fileStream.write(json.getBytes("UTF-8"));
    } catch (IOException e) {
      log.error("Failed to write '{}'", file);
    }
    this.globalServersLastModified = System.currentTimeMillis();
  }

  @NotNull
  static String toJson(List<RemoteServerConfiguration> servers) {
    // Produces {"RemoteServers":[...]}, the shape both loaders read.
    JSONObject json = new JSONObject();
    JSONArray jsonServers = new JSONArray();
    for (RemoteServerConfiguration server : servers) {
      jsonServers.add(server.toJson());
    }
    json.put(JSON_KEY_ROOT, jsonServers);
    return json.toJSONString();
  }

  // endregion read/write storage

  AtomicInteger getServerIdCounter() {
    return serverIdCounter;
  }

  boolean hasSavedExplicitServers(@NotNull IdeModule module) {
    // Distinguishes never saved (null) from saved as an empty list ("").
    return module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS) != null;
  }

  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule module) {
    // Pairs every instance server with whether the module has explicitly chosen it, matched by
    // equals; no instance servers gives an empty list.
    List<RemoteServerConfiguration> instance = getInstanceServers();
    if (instance.isEmpty()) {
      return Collections.emptyList();
    }
    List<Pair<RemoteServerConfiguration, Boolean>> result = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>(instance.size());
    List<RemoteServerConfiguration> foundExplicit;
    if (hasSavedExplicitServers(module)) {
      foundExplicit = getExplicitInstanceServers(module);
    } else {
      foundExplicit = Collections.emptyList();
    }
    for (RemoteServerConfiguration instanceServer : instance) {
      boolean explicit = foundExplicit.contains(instanceServer);
      result.add(Pair.of(instanceServer, explicit));
    }
    return result;
  }

  @NotNull
  public List<IdeModule> getProjectsUsingServerExplicitly(@NotNull RemoteServerConfiguration server) {
    // the server is not saved yet
    if (server.getId() == null) {
      return Collections.emptyList();
    }
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    List<IdeModule> result = new ArrayList<IdeModule>();
    for (IdeModule module : modules) {
      // Only modules currently in explicit mode and with remote support enabled are counted.
      if (!getServerSelection(module).equals(ServerSelection.EXPLICIT_INSTANCE)
          || !module.isRemoteServerSupportEnabled()) {
        continue;
      }
      List<RemoteServerConfiguration> explicitServers = getExplicitInstanceServers(module);
      if (explicitServers.contains(server)) {
        result.add(module);
      }
    }
    return result;
  }

  public void migrateFromModuleToExplicitServer(@NotNull IdeModule module) {
    ServerSelection serverSelection = getServerSelection(module);
    log.debug("Migrating module {}", module.getName());
    // Converts the deprecated single module server into an explicit selection of one instance
    // server, reusing an instance server with equal settings or adding a new one.
    if (ServerSelection.MODULE.equals(serverSelection)) {
      RemoteServerConfiguration moduleSpecificServer = this.getModuleSpecificRemoteServer(module);
      if (moduleSpecificServer == null) {
        log.warn("Module {} has no module specific server to migrate", module.getName());
        return;
      }
      // Works on makeCopy's result before its URL is cut down to the root path by reduceToRootPath
      // when that returns a non-null URI.
      RemoteServerConfiguration moduleServer = moduleSpecificServer.makeCopy();
      URI rootUri = UriUtil.reduceToRootPath(moduleServer.getUrl());
      if (rootUri != null) {
        log.debug("Original URL was: {} new: {}", moduleServer.getUrl(), rootUri);
        moduleServer.setUrl(rootUri);
      }
      // Find existing server
      RemoteServerConfiguration globalServer = null;
      for (RemoteServerConfiguration instanceServer : getInstanceServers()) {
        if (moduleServer.settingsEqual(instanceServer)) {
          globalServer = instanceServer;
          break;
        }
      }
      // if not, create new
      if (globalServer == null) {
        globalServer = moduleServer;
        // added assigns a new id and saves, so the id is set before setExplicitInstanceServers
        // stores it.
        this.added(globalServer);
      }
      setExplicitInstanceServers(module, Collections.singletonList(globalServer));
      setServerSelection(module, ServerSelection.EXPLICIT_INSTANCE);
      return;
    }

    // Enabled non-MODULE selections need no change; an OFF module only has a remembered MODULE
    // choice replaced so re-enabling never returns to module mode.
    if (!ServerSelection.OFF.equals(serverSelection)) {
      return;
    }
    ServerSelection previousServers = getPreviousServerSelection(module);
    if (ServerSelection.MODULE.equals(previousServers)) {
      setPreviousServerSelection(module, ServerSelection.INSTANCE);
    }
  }

  /**
   * Uses servers in instance store.
   */
  public void migrateInstanceToGlobal() {
    // Reading instance storage also raises serverIdCounter to its stored value before any new ids
    // are handed out below.
    List<RemoteServerConfiguration> fromInstance = loadFromInstanceStore();

    if (instanceServers.isEmpty()) {
      // Perform clean migration
      log.debug("Clean migration from instance servers to new global servers file");
      // A clean migration keeps the instance-store ids unchanged.
      this.instanceServers = fromInstance;
    } else {
      log.debug("Migrating and merging instance store servers while some global ones exist");
      // Add missing from instance
      Set<URI> existingGlobalUrls = new HashSet<URI>();
      // Merging matches by URL: instance servers whose URL is already in the list are dropped, and
      // the rest get new ids, so modules' explicit ids must then be remapped by
      // migrateExplicitInstanceToExplicitGlobal.
      for (RemoteServerConfiguration global : this.instanceServers) {
        existingGlobalUrls.add(global.getUrl());
      }
      for (RemoteServerConfiguration instance : fromInstance) {
        if (!existingGlobalUrls.contains(instance.getUrl())) {
          // Server is missing from global file and must be added
          instance.setId(serverIdCounter.incrementAndGet());
          this.instanceServers.add(instance);
        }
      }
    }
    addMissingIds();
    onChange();
  }

  /**
   * Uses explicit servers in instance store, has to be already converted to global store
   */
  public void migrateExplicitInstanceToExplicitGlobal(IdeModule module) {
    // Old instance ids are resolved to URLs through the instance store, then to ids in the current
    // list. Example: stored "3", instance server 3 has URL u, current server with URL u has id 8,
    // so the module now stores "8".
    List<RemoteServerConfiguration> fromInstance = loadFromInstanceStore();
    String configuredIds = module.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
    if (configuredIds == null || configuredIds.isEmpty()) {
      return;
    }
    Set<Integer> ids = new HashSet<Integer>();
    for (String id : StringUtils.split(configuredIds, ",")) {
      ids.add(Integer.parseInt(id));
    }
    Map<URI, RemoteServerConfiguration> globalServersByUri = new HashMap<URI, RemoteServerConfiguration>();
    for (RemoteServerConfiguration server : this.instanceServers) {
      // When two current servers share a URL, the later one in the list wins.
      globalServersByUri.put(server.getUrl(), server);
    }
    // Find out which instance ids was chosen in the module
    List<Integer> migratedIds = new ArrayList<Integer>();
    for (RemoteServerConfiguration instanceServer : fromInstance) {
      if (!ids.contains(instanceServer.getId())) {
        // Server must not be used by module
        continue;
      }
      RemoteServerConfiguration globalServer = globalServersByUri.get(instanceServer.getUrl());
      if (globalServer == null) {
        log.error("Module '{}' has explicitly configured server '{}' but it hasn't been migrated to global store", module.getName(), instanceServer);
        // skip
        continue;
      }
      // Ids with no matching URL are dropped from the rewritten list, so the module keeps only
      // servers that exist in the current list.
      migratedIds.add(globalServer.getId());
    }
    log.debug("Migrated module '{}' explicit server id-s '{}' to '{}'", module.getName(), ids, migratedIds);
    // Update module settings
    module.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(migratedIds, ","));
    // Only module settings changed, so listeners are notified without saving the server list.
    onChange(false);
  }
}
