package oracle.ide.model.panels;

import oracle.ide.model.Project;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.data.PropertyStorage;

/** Stand-in for JDeveloper's ProjectSettingsTraversablePanel: a page of Project Properties. */
public abstract class ProjectSettingsTraversablePanel extends DefaultTraversablePanel {
  @Override
  public void onEntry(TraversableContext context) {
    onProjectPanelEntry(context);
  }

  protected abstract void onProjectPanelEntry(TraversableContext context);

  /** The key of the project's settings this page edits, and their property names. */
  public abstract String getDataKey();

  public abstract String[] getPropertyKeys();

  /** Whether the settings are the user's own (not shared with the project's team). */
  public boolean isUserOnly() {
    return false;
  }

  protected PropertyStorage getPropertyData(TraversableContext context) {
    return context.getPropertyStorage();
  }

  protected Project getProject(TraversableContext context) {
    return (Project) context.getPropertyStorage();
  }
}
