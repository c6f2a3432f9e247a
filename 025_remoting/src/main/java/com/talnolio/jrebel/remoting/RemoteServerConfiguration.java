package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote server that projects are synced to: its URL, name, timeout and authentication.
 */
public class RemoteServerConfiguration {

  private Integer id;
  private String name;
  private URI url;
  private int timeout;
  private boolean syncEnabled = true;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;
  private volatile RemoteServerStatus status = RemoteServerStatus.UNKNOWN;

  /**
   * @return the URL, or null when the text is not an absolute http(s) URL
   */
  @Nullable
  public static URI parseUrl(@Nullable String url) {
    if (url == null || url.trim().isEmpty()) {
      return null;
    }
    try {
      URI uri = new URI(url.trim());
      if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
        return null;
      }
      return uri;
    } catch (URISyntaxException e) {
      return null;
    }
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNameOrUrl() {
    return name != null && !name.trim().isEmpty() ? name : String.valueOf(url);
  }

  public URI getUrl() {
    return url;
  }

  public void setUrl(URI url) {
    this.url = url;
  }

  /**
   * @return the timeout in milliseconds, as the HTTP client takes it (0: the client's default)
   */
  public int getTimeout() {
    return timeout * 1000;
  }

  /**
   * @param timeout in seconds (Test Connection sets 5), as the settings keep it
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public boolean isValid() {
    return url != null && url.getHost() != null;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
    this.useServerAuthentication = useServerAuthentication;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
    this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
    this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
    this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  public RemoteServerStatus getStatus() {
    return status;
  }

  /**
   * @return whether the status changed
   */
  public boolean setStatus(RemoteServerStatus status) {
    RemoteServerStatus old = this.status;
    this.status = status;
    return old != status;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("name", name);
    json.put("url", url == null ? null : url.toString());
    json.put("timeout", timeout);
    json.put("serverEnabled", syncEnabled);
    json.put("useServerAuthentication", useServerAuthentication);
    json.put("serverAuthenticationPassword", serverAuthenticationPassword);
    json.put("useHttpBasicAuthentication", useHttpBasicAuthentication);
    json.put("httpBasicAuthenticationUser", httpBasicAuthenticationUser);
    json.put("httpBasicAuthenticationPassword", httpBasicAuthenticationPassword);
    return json;
  }

  /**
   * @return the server, or null when the JSON has no valid URL
   */
  @Nullable
  public static RemoteServerConfiguration fromJson(JSONObject json) {
    URI url = parseUrl(json.optString("url", null));
    if (url == null) {
      return null;
    }
    RemoteServerConfiguration config = new RemoteServerConfiguration();
    config.setUrl(url);
    config.setId(json.has("id") ? json.getInt("id") : null);
    config.setName(json.optString("name", null));
    config.setTimeout(json.optInt("timeout", 0));
    config.setSyncEnabled(json.optBoolean("serverEnabled", true));
    config.setUseServerAuthentication(json.optBoolean("useServerAuthentication", false));
    config.setServerAuthenticationPassword(json.optString("serverAuthenticationPassword", null));
    config.setUseHttpBasicAuthentication(json.optBoolean("useHttpBasicAuthentication", false));
    config.setHttpBasicAuthenticationUser(json.optString("httpBasicAuthenticationUser", null));
    config.setHttpBasicAuthenticationPassword(json.optString("httpBasicAuthenticationPassword", null));
    return config;
  }

  public String toStorageString() {
    return toJson().toString();
  }

  @Nullable
  public static RemoteServerConfiguration fromStorageString(@Nullable String stored) {
    if (stored == null || stored.isEmpty()) {
      return null;
    }
    try {
      return fromJson(new JSONObject(stored));
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RemoteServerConfiguration that = (RemoteServerConfiguration) o;
    return Objects.equals(id, that.id) && Objects.equals(url, that.url) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, url, name);
  }

  @Override
  public String toString() {
    return "RemoteServerConfiguration{id=" + id + ", name=" + name + ", url=" + url + ", syncEnabled=" + syncEnabled + "}";
  }
}
