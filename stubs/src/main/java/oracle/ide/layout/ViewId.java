package oracle.ide.layout;

/** Stand-in for JDeveloper's ViewId: the type and name of a dockable view. */
public class ViewId {
  private final String type;
  private final String name;

  public ViewId(String type, String name) {
    this.type = type;
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
