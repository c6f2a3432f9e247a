package oracle.ide;

/** Stand-in for JDeveloper's Addin: the extension.xml's addins are created and initialized when the IDE starts. */
public interface Addin {
  void initialize();
}
