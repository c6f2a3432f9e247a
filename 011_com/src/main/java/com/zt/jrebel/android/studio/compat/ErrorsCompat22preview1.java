/*
 * Supplies error handling through the ErrorsCompat interface. It builds the error panel adapter
 * and wraps every AbstractSyncErrorHandler registered under its extension point in an
 * ErrorStudioHandler20, so callers work only with these interfaces.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.service.notification.errors.AbstractSyncErrorHandler;
import com.intellij.openapi.externalSystem.model.ExternalSystemException;
import com.intellij.openapi.externalSystem.service.notification.NotificationData;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class ErrorsCompat22preview1 implements ErrorsCompat {
  @Override
  public ErrorTreeViewPanel createErrorPanel(Project project) {
    return new ErrorTreeViewPanel22preview1(project);
  }

  @Override
  public List<ErrorStudioHandler> getHandlers() {
    // A new list is built on each call, so it holds the extensions registered at that moment. If
    // none are registered, the result is an empty list.
    List<ErrorStudioHandler> extensions = new ArrayList<ErrorStudioHandler>();
    for (AbstractSyncErrorHandler handler : AbstractSyncErrorHandler.EP_NAME.getExtensions()) {
      extensions.add(new ErrorStudioHandler20(handler));
    }
    return extensions;
  }

  static class ErrorStudioHandler20 implements ErrorStudioHandler {
    private final AbstractSyncErrorHandler wrapped;

    private ErrorStudioHandler20(AbstractSyncErrorHandler wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    public boolean handleError(List<String> errorMessage, ExternalSystemException error, NotificationData notification, Project project) {
      return wrapped.handleError(errorMessage, error, notification, project);
    }
  }
}
