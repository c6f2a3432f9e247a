/*
 * Applies a jr-setup.json file from the user's home directory, when one exists, to the remoting
 * configuration and the project importer. The whole file is parsed first, so a parse failure
 * changes nothing and only logs an error. Remote servers are added only while no successful-import
 * timestamp is stored. Projects are offered on every run, after removing duplicate names and names
 * already in the processed-projects cache. A successful run records the current time in IDE
 * storage and in the preferences.
 */
package org.zeroturnaround.jrebel.ide.common.utils.setup;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.common.StorageProperty;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.setup.ImportException;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

public class SetupJsonImport {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupJsonImport.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SetupJsonImport.class);

  /**
   * Milliseconds of the last successful import, kept in IDE storage; the default 0 means none yet.
   */
  private static final String KEY_IMPORT_SUCCESS_TIMESTAMP = "com.talnolio.jrebel.remote.import.SuccessTimestamp";

  public static final String FILE_NAME = "jr-setup.json";

  private final RemotingContext context;
  private final SetupProjectImporter setupProjectImporter;

  private final SetupJsonImportParser parser = new SetupJsonImportParser();


  private SetupJsonImport(RemotingContext context, @NotNull SetupProjectImporter setupProjectImporter) {
    this.context = context;
    this.setupProjectImporter = setupProjectImporter;
  }

  public static void init(RemotingContext context, @NotNull SetupProjectImporter setupProjectImporter) {
    // Construction and the whole import happen synchronously in the caller's thread.
    new SetupJsonImport(context, setupProjectImporter).run();
  }

  private void run() {
    final File file = getMigrationFile();
    // A missing file, or a directory with that name, ends the run with only a debug message.
    if (!file.isFile()) {
      log.debug("{} is not a file", file);
      return;
    }

    try {
      // note: if any of the parsed servers is invalid, no servers or projects are added
      importSetupData(file);
      // Reached only when parsing and importing did not throw, so a failed file leaves server
      // import enabled for the next run.
      updateTimestamps();
      log.info("completed import");
    } catch (ImportException e) {
      log.error("Failed import {}", file, e);
      consoleLog.error("Failed to parse {}. Configuration not applied.", FILE_NAME);
    }
  }


  private boolean alreadyImportedRemoteServers() {
    final StorageProperty<Long> importTimestamp = getImportTimestampProperty();
    // Any positive value, as set by updateTimestamps, turns off server import for later runs.
    if (importTimestamp.get() > 0L) {
      log.debug("Has already ran the migration of Remote Servers.");
      return true;
    }
    return false;
  }

  @NotNull
  private StorageProperty<Long> getImportTimestampProperty() {
    final IdeStorage storage = IdeInstance.getInstance().storage();
    return storage.getLongProperty(KEY_IMPORT_SUCCESS_TIMESTAMP, 0L);
  }

  private void updateTimestamps() {
    final StorageProperty<Long> importTimestamp = getImportTimestampProperty();

    final long now = System.currentTimeMillis();
    importTimestamp.set(now);

    // The same time is also written to the preferences under a separate key.
    PreferencesWrapper.getInstance().getPrefs().putLong("ide.settings-imported", now);
  }

  private void importSetupData(@NotNull File file) throws ImportException {
    final SetupJsonImportParseResult parseResult = parser.parse(file);
    // Servers are gated by the timestamp while projects are not; repeated projects are filtered by
    // name instead.
    if (!alreadyImportedRemoteServers()) {
      importServers(parseResult.getServers());
    }
    importProjects(parseResult.getProjects());
  }

  private void importServers(@NotNull List<RemoteServerConfiguration> parsedServers) {
    final List<RemoteServerConfiguration> serversToAdd = getUniqueServers(parsedServers);
    // All accepted servers are handed over in a single added call.
    this.context.getConfigurations().added(serversToAdd);
  }


  private void importProjects(@NotNull List<SetupImportProject> parsedProjects) {
    final List<SetupImportProject> uniqueProjects = getUniqueProjects(parsedProjects);
    final List<SetupImportProject> projectsToAdd = filterOutAlreadyImportedProjects(uniqueProjects);
    // The importer is not called when no projects are left.
    if (!projectsToAdd.isEmpty()) {
      this.setupProjectImporter.importProjects(projectsToAdd);
    }
  }

  @NotNull
  private List<RemoteServerConfiguration> getUniqueServers(@NotNull List<RemoteServerConfiguration> newServers) {
    // First occurrence wins: with file servers A, A, B and B already configured, only A is added,
    // and warnings are logged for the second A and for B.
    final List<RemoteServerConfiguration> existingServers = this.context.getConfigurations().getInstanceServers();
    final List<RemoteServerConfiguration> serversToAdd = new ArrayList<RemoteServerConfiguration>();

    for (RemoteServerConfiguration newServer : newServers) {
      if (isUniqueUrl(newServer, existingServers)) {
        if (isUniqueUrl(newServer, serversToAdd)) {
          consoleLog.info("Added JRebel remote server from {} with URL {}.", FILE_NAME, newServer.getUrl());
          serversToAdd.add(newServer);
          // continue skips the failure warning below, which every rejected server gets whether its
          // URL clashed with the configuration or with the file.
          continue;
        } else {
          log.debug("Server with identical url in json, skipping {}", newServer);
        }
      } else {
        log.debug("Server with identical url in configuration, skipping {}", newServer);
      }
      consoleLog.warn("Adding JRebel remote server from {} failed: server with this URL already exists ({})", FILE_NAME, newServer.getUrl());
    }

    return serversToAdd;
  }

  private boolean isUniqueUrl(@NotNull RemoteServerConfiguration server, @NotNull List<RemoteServerConfiguration> serversToCheck) {
    return ServerConfigurationValidator.isUniqueUrl(server.getUrl(), serversToCheck);
  }

  @NotNull
  private List<SetupImportProject> getUniqueProjects(@NotNull List<SetupImportProject> parsedProjects) {
    // Keeps the first project of each name in file order; later ones with the same name are
    // dropped.
    final List<SetupImportProject> uniquelyNamedProjects = new ArrayList<SetupImportProject>();
    final Set<String> existingProjectNames = new HashSet<String>();

    for (SetupImportProject parsedProject : parsedProjects) {
      final String projectName = parsedProject.getName();
      if (!existingProjectNames.contains(projectName)) {
        existingProjectNames.add(projectName);
        uniquelyNamedProjects.add(parsedProject);
      } else {
        log.debug("Project with identical name already in json, skipping {}", parsedProject);
      }
    }

    return uniquelyNamedProjects;
  }

  @NotNull
  private List<SetupImportProject> filterOutAlreadyImportedProjects(@NotNull List<SetupImportProject> parsedProjects) {
    final List<SetupImportProject> projectsToAdd = new ArrayList<SetupImportProject>();
    // Projects whose names appear in this cache are skipped.
    final Set<String> processedProjectNames = SetupImportProjectsCache.getInstance().getProcessedProjectNames();

    for (SetupImportProject project : parsedProjects) {
      if (!processedProjectNames.contains(project.getName())) {
        projectsToAdd.add(project);
      } else {
        log.debug("Already imported JRebel for project. Skipping {}", project.getName());
      }
    }
    return projectsToAdd;
  }

  @NotNull
  private File getMigrationFile() {
    File folder = JRebelCommon.getUserHomeDir();
    return new File(folder, FILE_NAME);
  }
}
