package javax.ide.extension;

/** Stand-in for the JSR-198 Extension: an extension.xml's id and version. */
public class Extension {
  private final String id;
  private final String version;

  public Extension(String id, String version) {
    this.id = id;
    this.version = version;
  }

  public String getID() {
    return id;
  }

  public Object getVersion() {
    return version;
  }
}
