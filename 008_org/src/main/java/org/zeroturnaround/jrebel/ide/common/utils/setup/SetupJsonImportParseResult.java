package org.zeroturnaround.jrebel.ide.common.utils.setup;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;

/** The remote servers and projects read from jr-setup.json. */
class SetupJsonImportParseResult {

  private final List<RemoteServerConfiguration> servers;
  private final List<SetupImportProject> projects;

  SetupJsonImportParseResult(@NotNull List<RemoteServerConfiguration> servers, @NotNull List<SetupImportProject> projects) {
    this.servers = servers;
    this.projects = projects;
  }

  @NotNull
  List<RemoteServerConfiguration> getServers() {
    return servers;
  }

  @NotNull
  List<SetupImportProject> getProjects() {
    return projects;
  }
}
