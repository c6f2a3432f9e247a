package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class TrialExtensionRouter {
  private final Project project;

  // Keyed by URLs without query params, since those do not affect routing.
  private final Map<JRebelUrl, TrialExtensionAction> actions = new HashMap<>();

  public static TrialExtensionRouter create(Project project) {
    return new TrialExtensionRouter(project, TrialExtensionAction.values());
  }

  private TrialExtensionRouter(
      Project project,
      TrialExtensionAction[] types) {
    this.project = project;

    for (TrialExtensionAction type : types) {
      // A later action with the same link URL replaces an earlier one.
      actions.put(type.getKey().getUrl(), type);
    }
  }

  public void dispatch(JRebelUrl url) {
    // Lookup ignores query parameters, but the action gets the original URL so it can still read
    // them, e.g. utm.
    TrialExtensionAction action = actions.get(normalize(url));
    if (action != null) {
      action.run(project, url);
      return;
    }
    throw new IllegalStateException("Cannot handle url " + url);

  }

  /**
   * In order to find the correct action for each URL, we strip
   * away the query params and use only the path segments to dispatch on.
   */
  public JRebelUrl normalize(JRebelUrl url) {
    // Keeps the path segments only; query parameters are dropped.
    JRebelUrl.UrlBuilder builder = JRebelUrl.newBuilder();
    builder.getPathBuilder().addAll(url.getPathSegments());
    return builder.build();
  }
}
