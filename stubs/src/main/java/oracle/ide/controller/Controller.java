package oracle.ide.controller;

import oracle.ide.Context;

/** Stand-in for JDeveloper's Controller: enables (update) and performs (handleEvent) the actions it is registered for. */
public interface Controller {
  boolean update(IdeAction action, Context context);

  boolean handleEvent(IdeAction action, Context context);
}
