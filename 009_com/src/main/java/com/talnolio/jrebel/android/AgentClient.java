package com.talnolio.jrebel.android;

/**
 * The service's connection to the agent in the app on the device.
 */
public class AgentClient {
  private final HttpApiClient apiClient;

  public AgentClient(HttpApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public final HttpApiClient getApiClient() {
    return apiClient;
  }

  public final HttpApiClient service() {
    return apiClient;
  }
}
