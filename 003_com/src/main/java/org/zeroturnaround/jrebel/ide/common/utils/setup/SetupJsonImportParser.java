/*
 * Turns a setup JSON file into remote server configurations and import projects. parse reads the
 * "remoteServers" and "projects" arrays, where a missing key counts as an empty array, then
 * converts the servers here and hands the projects to SetupImportProjectParser. Every failure
 * surfaces as ImportException, so one bad server rejects the whole file and nothing is returned.
 */
package org.zeroturnaround.jrebel.ide.common.utils.setup;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.setup.ImportException;
import org.zeroturnaround.jrebel.ide.common.setup.JsonImportUtil;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectParser;

class SetupJsonImportParser {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SetupJsonImportParser.class);

  private static final String JSON_REMOTE_SERVERS_KEY_ROOT = "remoteServers";
  private static final String JSON_PROJECTS_KEY_ROOT = "projects";

  @NotNull
  SetupJsonImportParseResult parse(@NotNull File file) throws ImportException {
    // Each getJsonArray call reads and parses the file again, so the file is read twice for every
    // parse.
    final JSONArray serversJson = getJsonArray(file, JSON_REMOTE_SERVERS_KEY_ROOT);
    final JSONArray projectsJson = getJsonArray(file, JSON_PROJECTS_KEY_ROOT);

    // get and validate servers
    final List<RemoteServerConfiguration> parsedServers = parseServers(serversJson);
    final List<SetupImportProject> parsedProjects = SetupImportProjectParser.loadFromJsonArray(projectsJson);

    return new SetupJsonImportParseResult(parsedServers, parsedProjects);
  }

  @NotNull
  private List<RemoteServerConfiguration> parseServers(@NotNull JSONArray serversJson) throws ImportException {
    final List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();

    // Servers are checked in file order, and the first failing one throws at once, discarding
    // those already built.
    for (Object serverObject : serversJson) {
      final RemoteServerConfiguration server = remoteServerFromJson((JSONObject) serverObject);
      if (server == null) {
        throw new ImportException(String.format("Failed to parse server from %s", serverObject));
      }
      if (isInvalidConfiguration(server)) {
        throw new ImportException(String.format("Invalid server configuration %s - authentication enabled but no password", serverObject));
      }
      servers.add(server);
    }

    return servers;
  }

  /**
   * Only a null password counts as missing; an empty string passes, and a server with
   * authentication turned off never fails here.
   */
  private boolean isInvalidConfiguration(@NotNull final RemoteServerConfiguration server) {
    return server.isUseServerAuthentication() && server.getServerAuthenticationPassword() == null;
  }

  @NotNull
  private JSONArray getJsonArray(@NotNull File file, String entryKey) throws ImportException {
    final JSONObject root = getRootJson(file);
    final JSONArray jsonArray = root.optJSONArray(entryKey);
    // A missing key, or one whose value is not an array, yields an empty array rather than an
    // error, so a file holding only projects is accepted.
    if (jsonArray == null) {
      return new JSONArray();
    }
    return jsonArray;
  }

  @NotNull
  private JSONObject getRootJson(@NotNull File file) throws ImportException {
    final String jsonString = readJsonString(file);
    // A read failure makes readJsonString return null, which isBlank also catches, so an
    // unreadable file is reported as empty content after the IOException is logged.
    if (StringUtils.isBlank(jsonString)) {
      throw new ImportException(String.format("Setup file %s has empty content", file));
    }
    final JSONObject root = parseJson(jsonString);
    if (root == null) {
      throw new ImportException(String.format("Failed to parse json %s", jsonString));
    }
    return root;
  }

  @Nullable
  private JSONObject parseJson(@NotNull String jsonString) {
    try {
      return new JSONObject(jsonString);
    } catch (JSONException e) {
      return null;
    }
  }

  @Nullable
  private String readJsonString(@NotNull File file) {
    try {
      return FileUtils.readFileToString(file);
    } catch (IOException e) {
      log.error("Failed to read file {} contents", file, e);
      return null;
    }
  }

  @Nullable
  private RemoteServerConfiguration remoteServerFromJson(@NotNull final JSONObject json) throws ImportException {
    final RemoteServerConfiguration server = new RemoteServerConfiguration();
    server.setName(JsonImportUtil.getString(json, "name"));
    // A missing serverEnabled flag defaults to enabled, while both authentication flags default to
    // off.
    server.setSyncEnabled(JsonImportUtil.getBoolean(json, "serverEnabled", true));

    final String serverUrlString = JsonImportUtil.getString(json, "url");
    // An unparseable URL returns null, which parseServers turns into an ImportException naming the
    // JSON element.
    final URI url = RemoteServerConfiguration.parseUrl(serverUrlString);
    if (url != null) {
      server.setUrl(url);
    } else {
      log.error("Couldn't parse remote server URL [" + serverUrlString + "]");
      return null;
    }

    server.setUseServerAuthentication(JsonImportUtil.getBoolean(json, "useServerAuthentication", false));
    server.setServerAuthenticationPassword(JsonImportUtil.getString(json, "serverAuthenticationPassword"));
    server.setUseHttpBasicAuthentication(JsonImportUtil.getBoolean(json, "useHttpBasicAuthentication", false));
    server.setHttpBasicAuthenticationUser(JsonImportUtil.getString(json, "httpBasicAuthenticationUser"));
    server.setHttpBasicAuthenticationPassword(JsonImportUtil.getString(json, "httpBasicAuthenticationPassword"));


    return server;
  }
}
