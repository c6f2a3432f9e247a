package oracle.ide.model;

import java.net.URL;

/** Stand-in for JDeveloper's NodeFactory: the document of a URL. */
public class NodeFactory {
  public static Node findOrCreateOrFail(Class<? extends Node> type, URL url) throws InstantiationException, IllegalAccessException {
    try {
      Node node = type.getDeclaredConstructor().newInstance();
      node.setURL(url);
      return node;
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException(e.toString());
    }
  }
}
