package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import javax.ide.extension.Extension;

/** Stand-in for JDeveloper's ExtensionRegistry: the extensions that were loaded. */
public class ExtensionRegistry {
  private static final ExtensionRegistry registry = new ExtensionRegistry();

  private final Map<String, Extension> extensions = new HashMap<String, Extension>();

  public static ExtensionRegistry getExtensionRegistry() {
    return registry;
  }

  public Extension findExtension(String id) {
    return extensions.get(id);
  }

  public void register(Extension extension) {
    extensions.put(extension.getID(), extension);
  }
}
