package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.components.ProjectComponent;

/**
 * A project component that does nothing when its project is opened or closed.
 */
public abstract class BaseComponent implements ProjectComponent {

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {
  }

  @Override
  public void projectOpened() {
  }

  @Override
  public void projectClosed() {
  }
}
