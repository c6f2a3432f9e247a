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
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * This is a singleton that has all the logic of configured servers
 */
public class RemoteServerConfigurations {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfigurations.class);
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfigurations.class);

	/**
	 * Specifies how a given module should synchronize its data with servers
	 */
	private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerSelection";
	private static final String SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION = "com.talnolio.jrebel.remoting.ModuleRemoteServerPreviousEnabledSelection";
	private static final String SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER = "com.talnolio.jrebel.remoting.ModuleSpecificSingleRemoteServer";
	/**
	 * Used when ServerSelection is set to EXPLICIT_INSTANCE
	 */
	private static final String SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS = "com.talnolio.jrebel.remoting.ExplicitInstanceRemoteServers";

	/**
	 * Holds all servers configured in the IDE
	 */
	private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
	/**
	 * Last assigned server id; ids are used by modules to reference the server
	 */
	private static final String SETTINGS_KEY_SERVER_ID_COUNTER = "com.talnolio.jrebel.ide.RemoteServerIdCounter";
	private static final String JSON_KEY_ROOT = "RemoteServers";
	/**
	 * All servers configured in the IDE are saved here
	 */
	private List<RemoteServerConfiguration> instanceServers = new ArrayList<>();

	private List<ChangeListener> listeners = new ArrayList<>();
	private AtomicInteger serverIdCounter;

	/**
	 * @return The live list of instance servers
	 */
	@NotNull
	public List<RemoteServerConfiguration> getInstanceServers() {
		return instanceServers;
	}

	@NotNull
	public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
		List<RemoteServerConfiguration> result = new ArrayList<>();
		for (RemoteServerConfiguration server : instanceServers) {
			if (server.isSyncEnabled()) {
				result.add(server);
			}
		}
		return result;
	}

	public void replaceInstanceServers(@NotNull List<RemoteServerConfiguration> servers) {
		List<RemoteServerConfiguration> oldServerList = new ArrayList<>(instanceServers);
		for (RemoteServerConfiguration server : oldServerList) {
			if (!servers.contains(server)) {
				log.debug("Server {} was removed", server);
				deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(server);
			}
		}
		// Now all the servers that weren't on the new list have been removed
		instanceServers.clear();
		for (RemoteServerConfiguration config : servers) {
			if (config.getId() == null) {
				config.setId(serverIdCounter.incrementAndGet());
			}
		}
		instanceServers.addAll(servers);
		onChange(); // We don't know at this point if the list actually changed
	}

	public enum ServerSelection {
		/*
		 * Careful with modifying these settings since their key string is saved into module settings
		 */
		/**
		 * Remote server sync is disabled
		 */
		OFF("off"),
		/**
		 * Syncs with instance servers that have sync enabled
		 */
		INSTANCE("instance"),
		/**
		 * Syncs with instance servers that are explicitly chosen in the module specific settings
		 */
		EXPLICIT_INSTANCE("explicit"),
		/**
		 * Syncs with the module specific server
		 */
		MODULE("module");

		String key;

		ServerSelection(String key) {
			this.key = key;
		}

		public static ServerSelection fromString(String key) {
			if (INSTANCE.key.equals(key)) {
				return INSTANCE;
			} else if (MODULE.key.equals(key)) {
				return MODULE;
			} else if (EXPLICIT_INSTANCE.key.equals(key)) {
				return EXPLICIT_INSTANCE;
			}
			return OFF;
		}
	}

	public interface ChangeListener {
		void onRemoteServersChanged();
	}

	@NotNull
	public ServerSelection getServerSelection(@NotNull IdeModule ideModule) {
		return ServerSelection.fromString(ideModule.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION));
	}

	public void setServerSelection(@NotNull IdeModule ideModule, @NotNull ServerSelection selection) {
		if (!ServerSelection.OFF.equals(selection)) {
			setPreviousServerSelection(ideModule, selection); // Remember the enabled selection where possible
		}
		ideModule.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_SELECTION, selection.key);
	}

	private void setPreviousServerSelection(@NotNull IdeModule ideModule, @NotNull ServerSelection selection) {
		ideModule.storage().setString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION, selection.key);
	}

	/**
	 * Depending on current selection, either restores the previously enabled selection (instance servers by default) or sets it off
	 * @see #getPreviousServerSelection(IdeModule)
	 * @return The server selection for the module after this operation
	 */
	@NotNull
	public ServerSelection setServerSelectionEnabled(@NotNull IdeModule ideModule, boolean enabled) {
		ServerSelection currentSelection = getServerSelection(ideModule);
		if (!currentSelection.equals(ServerSelection.OFF) == enabled) {
			return currentSelection;
		}

		if (enabled) {
			ServerSelection previousSelection = getPreviousServerSelection(ideModule);

			ServerSelection setSelection = previousSelection;
			if (ServerSelection.OFF.equals(previousSelection)) {
				setSelection = ServerSelection.INSTANCE;
			}

			if (ServerSelection.EXPLICIT_INSTANCE.equals(previousSelection)) {
				List<RemoteServerConfiguration> explicitServers = getExplicitInstanceServers(ideModule);
				if (explicitServers.isEmpty()) {
					log.info("Explicit servers were all removed for module {}, setting it to use instance servers", ideModule);
					setSelection = ServerSelection.INSTANCE;
				}
			}

			setServerSelection(ideModule, setSelection);
			return setSelection;
		} else {
			setServerSelection(ideModule, ServerSelection.OFF);
			return ServerSelection.OFF;
		}
	}

	ServerSelection getPreviousServerSelection(@NotNull IdeModule ideModule) {
		return ServerSelection.fromString(ideModule.storage().getString(SETTINGS_KEY_MODULE_REMOTE_SERVER_PREVIOUS_ENABLED_SELECTION));
	}

	@Nullable
	public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule ideModule) {
		return RemoteServerConfiguration.fromStorageString(ideModule.storage().getString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER));
	}

	public void setModuleSpecificRemoteServer(@NotNull IdeModule ideModule, @NotNull RemoteServerConfiguration config) {
		ideModule.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, config.toStorageString());
	}

	public void deleteModuleSpecificRemoteServer(@NotNull IdeModule ideModule) {
		ideModule.storage().setString(SETTINGS_KEY_MODULE_SPECIFIC_REMOTE_SERVER, null);
	}

	/**
	 * You need to be careful when you set this for a module.
	 * <p>
	 * Servers that are missing an id are logged and skipped
	 */
	@SuppressWarnings("unchecked")
	public void setExplicitInstanceServers(@NotNull IdeModule ideModule, @NotNull List<RemoteServerConfiguration> servers) {
		List<Integer> ids = new ArrayList<>();
		for (RemoteServerConfiguration config : servers) {
			if (config.getId() == null) {
				log.warn("Server {} is missing ID", config);
				continue;
			}
			ids.add(config.getId());
		}
		ideModule.storage().setString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS, StringUtils.join(ids, ","));
	}

	/**
	 * Gets the explicit instance servers from the instance list. If a server is not in the instance list anymore, it is left out.
	 * <p>
	 * This will never be null, it returns an empty list instead
	 */
	@NotNull
	List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule ideModule) {
		String ids = ideModule.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		List<Integer> panelIds = new ArrayList<>();

		String[] idStrings = StringUtils.split(ids, ",");
		for (String idString : idStrings) {
			panelIds.add(Integer.parseInt(idString));
		}
		// Now let's find the matching configs
		List<RemoteServerConfiguration> newInstanceServers = new ArrayList<>();
		for (RemoteServerConfiguration instanceConfig : getInstanceServers()) {
			if (panelIds.contains(instanceConfig.getId())) {
				newInstanceServers.add(instanceConfig);
			}
		}
		return newInstanceServers;
	}

	/**
	 * Will return an empty list if there are no configured servers for this module
	 */
	@NotNull
	public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule ideModule) {
		ServerSelection selection = getServerSelection(ideModule);
		if (ServerSelection.OFF.equals(selection)) {
			return Collections.emptyList();
		} else if (ServerSelection.INSTANCE.equals(selection)) {
			return getSyncEnabledInstanceServers();
		} else if (ServerSelection.MODULE.equals(selection)) {
			RemoteServerConfiguration config = getModuleSpecificRemoteServer(ideModule);
			return config != null ? Collections.singletonList(config) : Collections.<RemoteServerConfiguration>emptyList();
		} else if (ServerSelection.EXPLICIT_INSTANCE.equals(selection)) {
			return getExplicitInstanceServers(ideModule);
		}
		throw new IllegalStateException("Invalid server selection");
	}

	public void added(@NotNull RemoteServerConfiguration config) {
		config.setId(serverIdCounter.incrementAndGet());
		if (instanceServers.add(config)) {
			onChange();
		}
	}

	public void edited(@NotNull RemoteServerConfiguration config) {
		consoleLog.debug("Remote server edited [" + config + "]");
		onChange();
	}

	/**
	 * Removes the remote server configuration, it will be no longer used
	 */
	public void deleteServer(@NotNull RemoteServerConfiguration config) {
		if (instanceServers.remove(config)) {
			onChange();
		}
	}

	/**
	 * Removes the remote server configuration, it will be no longer used and can't be used explicitly by modules.
	 * If a module has been using it - enabled server support and had no other servers, it will be unconfigured (remote server support disabled)
	 *
	 * @see #deleteServer(RemoteServerConfiguration)
	 */
	public void deleteServerAndDeconfigureRemoteProjectsWithNoExplicitServers(@NotNull RemoteServerConfiguration config) {
		List<IdeModule> modules = getProjectsUsingServerExplicitly(config);
		log.debug("{} projects were explicitly using the server {}", modules.size(), config);
		deleteServer(config);

		for (IdeModule module : modules) {
			List<RemoteServerConfiguration> servers = getRemoteServersForModule(module);
			log.debug("Module {} has {} explicit workspace servers", module, servers.size());
			if (servers.isEmpty()) {
				disableRemotingBecauseExplicitServersDeleted(module);
			}
		}
	}

	/**
	 * Tells whether the module uses explicit instance servers but none of them exist anymore
	 */
	public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule ideModule) {
		if (ServerSelection.EXPLICIT_INSTANCE.equals(getServerSelection(ideModule)) && getExplicitInstanceServers(ideModule).isEmpty()) {
			return true;
		}
		return false;
	}

	public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule ideModule) {
		setServerSelection(ideModule, ServerSelection.INSTANCE);
		ideModule.disableRemoteServerSupport();
	}

	/**
	 * Method that is supposed to be called when syncEnabled changes for a single server
	 */
	public void syncEnabledChanged() {
		onChange();
	}

	@Override
	public String toString() {
		return "RemoteServers count: " + instanceServers.size();
	}

	@NotNull
	public static synchronized RemoteServerConfigurations getInstance() {
		if (instance == null) {
			instance = new RemoteServerConfigurations();
			instance.load();
			instance.addMissingIds();
		}
		return instance;
	}

	private static volatile RemoteServerConfigurations instance;

	/**
	 * Assigns ids to loaded servers that have none and moves the id counter past the largest existing id
	 */
	private void addMissingIds() {
		List<RemoteServerConfiguration> newServers = new ArrayList<>();
		Integer largestId = null;
		for (RemoteServerConfiguration config : instanceServers) {
			if (config.getId() == null) {
				newServers.add(config);
			} else if (largestId == null || largestId < config.getId()) {
				largestId = config.getId();
			}
		}

		if (largestId != null && serverIdCounter.get() < largestId) {
			log.warn("ServerIdCounter is at {}, however largest id for server was {}", serverIdCounter.get(), largestId);
			serverIdCounter.set(largestId);
		}

		if (!newServers.isEmpty()) {
			for (RemoteServerConfiguration config : newServers) {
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

	private void onChange() {
		save();
		for (ChangeListener listener : listeners) {
			listener.onRemoteServersChanged();
		}
	}

	private void load() {
		String serverIdCounterString = IdeInstance.getInstance().storage().getString(SETTINGS_KEY_SERVER_ID_COUNTER);
		serverIdCounter = new AtomicInteger(0);
		if (serverIdCounterString != null && !serverIdCounterString.isEmpty()) {
			try {
				serverIdCounter.set(Integer.valueOf(serverIdCounterString));
			} catch (NumberFormatException e) {
				log.error("Couldn't parse {}", serverIdCounterString);
			}
		}
		log.debug("Last value of serverIdCounter was {}", serverIdCounter.get());

		String data = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
		if ((data == null) || data.isEmpty()) {
			return;
		}

		JSONObject json = (JSONObject) JSONValue.parse(data);
		if (json == null) {
			return;
		}

		JSONArray remoteServers = (JSONArray) json.get(JSON_KEY_ROOT);
		if (remoteServers == null) {
			return;
		}

		for (Object remoteServerObject : remoteServers) {
			JSONObject remoteServerJson = (JSONObject) remoteServerObject;
			RemoteServerConfiguration server = RemoteServerConfiguration.fromJson(remoteServerJson);
			if (server != null) {
				instanceServers.add(server);
			}
		}
	}

	private void save() {
		JSONObject root = new JSONObject();

		JSONArray serversJson = new JSONArray();
		for (RemoteServerConfiguration server : instanceServers) {
			serversJson.add(server.toJson());
		}

		root.put(JSON_KEY_ROOT, serversJson);
		IdeInstance.getInstance().storage().setString(SETTINGS_KEY_SERVER_ID_COUNTER, String.valueOf(serverIdCounter.get()));
		IdeInstance.getInstance().storage().setString(SETTINGS_KEY, root.toJSONString());
	}

	AtomicInteger getServerIdCounter() {
		return serverIdCounter;
	}

	boolean hasSavedExplicitServers(@NotNull IdeModule ideModule) {
		return ideModule.storage().getString(SETTINGS_KEY_EXPLICIT_REMOTE_INSTANCE_SERVERS) != null;
	}

	/**
	 * Returns every configured instance server paired with whether it is explicitly chosen for the module
	 */
	@NotNull
	public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule ideModule) {
		List<RemoteServerConfiguration> allServers = getInstanceServers();
		if (allServers.isEmpty()) {
			return Collections.emptyList();
		}

		List<Pair<RemoteServerConfiguration, Boolean>> result = new ArrayList<>(allServers.size());
		List<RemoteServerConfiguration> chosenServers;
		if (hasSavedExplicitServers(ideModule)) {
			chosenServers = getExplicitInstanceServers(ideModule);
		} else {
			chosenServers = Collections.emptyList();
		}

		for (RemoteServerConfiguration server : allServers) {
			result.add(Pair.of(server, chosenServers.contains(server)));
		}

		return result;
	}

	@NotNull
	public List<IdeModule> getProjectsUsingServerExplicitly(@NotNull RemoteServerConfiguration config) {
		if (config.getId() == null) {
			return Collections.emptyList();
		}
		List<IdeModule> modules = IdeInstance.getInstance().getModules();
		List<IdeModule> usingProjects = new ArrayList<>();
		for (IdeModule module : modules) {
			if (!getServerSelection(module).equals(ServerSelection.EXPLICIT_INSTANCE) || !module.isRemoteServerSupportEnabled()) {
				continue;
			}

			if (getExplicitInstanceServers(module).contains(config)) {
				usingProjects.add(module);
			}
		}
		return usingProjects;
	}

	/**
	 * Migrates from module server to explicit server
	 */
	public void migrateFromModuleToExplicitServer(@NotNull IdeModule ideModule) {
		RemoteServerConfigurations instance = RemoteServerConfigurations.getInstance();
		ServerSelection selection = instance.getServerSelection(ideModule);
		log.debug("Migrating module {}", ideModule.getName());

		if (ServerSelection.MODULE.equals(selection)) {
			RemoteServerConfiguration moduleServer = instance.getModuleSpecificRemoteServer(ideModule);
			if (moduleServer == null) {
				log.debug("Module {} has no module specific server to migrate", ideModule.getName());
				return;
			}
			RemoteServerConfiguration moduleConfig = moduleServer.makeCopy();

			// here we set the url to be the root
			URI url = UriUtil.reduceToRootPath(moduleConfig.getUrl());
			if (url != null) {
				log.debug("Original URL was: {} new: {}", moduleConfig.getUrl(), url);
				moduleConfig.setUrl(url);
			}

			// Try to find an existing server that matches our configuration, also on the root
			RemoteServerConfiguration matchingServer = null;
			for (RemoteServerConfiguration instanceConfig : instance.getInstanceServers()) {
				if (moduleConfig.settingsEqual(instanceConfig)) {
					matchingServer = instanceConfig;
					break;
				}
			}

			if (matchingServer == null) {
				instance.added(moduleConfig);
				matchingServer = moduleConfig;
			}

			instance.setExplicitInstanceServers(ideModule, Collections.singletonList(matchingServer));
			instance.setServerSelection(ideModule, ServerSelection.EXPLICIT_INSTANCE);
		} else if (ServerSelection.OFF.equals(selection)) {
			// When a module was disabled, any future re-enablement should default to use instance servers from now on
			if (ServerSelection.MODULE.equals(getPreviousServerSelection(ideModule))) {
				setPreviousServerSelection(ideModule, ServerSelection.INSTANCE);
			}
		}
	}
}
