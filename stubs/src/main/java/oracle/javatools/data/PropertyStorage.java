package oracle.javatools.data;

/** Stand-in for JDeveloper's PropertyStorage: what keeps settings (the preferences, a project). */
public interface PropertyStorage {
  HashStructure getProperties();
}
