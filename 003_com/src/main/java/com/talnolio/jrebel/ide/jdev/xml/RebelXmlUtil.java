package com.talnolio.jrebel.ide.jdev.xml;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.VersionSupport;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import java.io.File;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adfdtinternal.model.ide.settings.ADFMSettings;
import oracle.ide.model.ContentSet;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.data.HashStructure;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.PathsConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains convenience methods for generating JRebel configuration XML files.
 */
public class RebelXmlUtil {
  /**
   * The type of the JRebel configuration XML file.
   */
  public enum XmlFile {
    /**
     * Each constant supplies its own generate. REBEL_XML builds a DOM and serialises it.
     * REBEL_REMOTE_XML concatenates the text directly, using the project name as the id.
     */
    REBEL_XML("rebel.xml") {
      /**
       * Generate the contents of the {@code rebel.xml} file for the project.
       *
       * @param project the project reference
       * @return the generated {@code rebel.xml} file contents
       * @throws Exception if anything goes wrong
       */
      @Override
      public String generate(Project project) throws Exception {
        Document document = generateRebelXmlDocument(project);
        return transformToString(document);
      }
    },
    REBEL_REMOTE_XML("rebel-remote.xml") {
      /**
       * Generate the contents of the {@code rebel-remote.xml} file for the project.
       *
       * @param project the project reference
       * @return the generated {@code rebel-remote.xml} file contents
       */
      @Override
      public String generate(Project project) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<rebel-remote>\n" +
            "  <id>" + JDeveloperProject.getProjectName(project) + "</id>\n" +
            "</rebel-remote>\n";
      }
    };

    private String fileName;

    XmlFile(String fileName) {
      this.fileName = fileName;
    }

    public String getFileName() {
      return fileName;
    }

    public abstract String generate(Project project) throws Exception;
  }

  /**
   * One shared console instance serves all static methods.
   */
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  private static final String REBEL_XML_NS = "http://www.talnolio.com";

  private static final String ELEM_APPLICATION = "application";
  private static final String ELEM_CLASSPATH = "classpath";
  private static final String ELEM_WEB = "web";
  private static final String ELEM_LINK = "link";
  private static final String ELEM_DIR = "dir";
  private static final String ELEM_INCLUDE = "include";
  private static final String ELEM_EXCLUDE = "exclude";

  private static final String ATTR_NAME = "name";
  private static final String ATTR_TARGET = "target";

  private static final String REBEL_XML_ENCODING = "UTF-8";

  /**
   * Remove an existing XML configuration file from the project.
   *
   * @param project the project reference
   */
  private static void removeFile(Project project, XmlFile file) {
    // A missing file is a silent no-op, with no console output.
    URL fileUrl = getRebelXmlUrl(project, file);
    if (fileUrl == null) {
      return;
    }

    // Either outcome is reported and the console opened.
    boolean deleted = URLFileSystem.delete(fileUrl);
    if (deleted) {
      consoleLog.info("Deleted " + file.getFileName() +": " + fileUrl);
      consoleLog.openConsole();
    } else {
      consoleLog.warn("Failed to delete " + file.getFileName() + ": " + fileUrl);
      consoleLog.openConsole();
    }
  }

  public static void removeRebelXml(@NotNull Project project) {
    removeFile(project, XmlFile.REBEL_XML);
  }

  public static void removeRebelRemoteXml(@NotNull Project project) {
    removeFile(project, XmlFile.REBEL_REMOTE_XML);
  }

  /**
   * Generates the given XML configuration file for the project.
   *
   * @param project the project reference
   */
  private static void generateFile(Project project, XmlFile file) {
    try {
      //init paths
      URL rebelXmlDirUrl = getRebelXmlDir(project, true); //needs to be created
      URL rebelXmlUrl = URLFactory.newURL(rebelXmlDirUrl, file.getFileName());

      //generate xml
      String rebelXmlStr = file.generate(project);

      //write generated
      TextNode node = (TextNode) NodeFactory.findOrCreateOrFail(TextNode.class, rebelXmlUrl);
      // Set before writing and saving, so the bytes on disk match the UTF-8 encoding declared in
      // the generated header.
      node.setSaveEncoding(REBEL_XML_ENCODING);
      writeXmlToNode(rebelXmlStr, node);
      node.save();
      consoleLog.info("Generated " + file.getFileName() + ": " + rebelXmlUrl);
    } catch (Exception e) {
      // Generation errors are logged, not propagated to the caller.
      consoleLog.error("", e);
    }
    // The console is opened whether generation succeeded or failed, so the user always sees the
    // result line.
    consoleLog.openConsole();
  }

  /**
   * Generates the rebel XML configuration file for the project.
   *
   * @param project the project reference
   */
  public static void generateRebelXml(@NotNull Project project) {
    generateFile(project, XmlFile.REBEL_XML);
  }

  /**
   * Generate the JRebel Remoting configuration file for the project.
   *
   * @param project the project reference
   */
  public static void generateRebelRemoteXml(@NotNull Project project) {
    generateFile(project, XmlFile.REBEL_REMOTE_XML);
  }

  /**
   * Checks whether the project already has a {@code rebel.xml} file.
   * <p>
   * This method will use internal conventions to decide on a default location
   * for the file.
   *
   * @param project the project reference
   * @return {@code true} iff {@code rebel.xml} exists
   */
  public static boolean hasRebelXml(@NotNull Project project) {
    return getRebelXmlUrl(project, XmlFile.REBEL_XML) != null;
  }

  /**
   * Checks whether the project already has a {@code rebel-remote.xml} file.
   *
   * @param project the project reference
   * @return {@code true} iff {@code rebel-remote.xml} exists
   */
  public static boolean hasRebelRemoteXml(@NotNull Project project) {
    return getRebelXmlUrl(project, XmlFile.REBEL_REMOTE_XML) != null;
  }

  /**
   * Get the XML configuration file as a local filesystem file.
   *
   * @param project the project reference
   * @return the XML configuration file as a local filesystem file
   */
  private static File getXmlFile(Project project, XmlFile file) {
    // Returns null both when the file is absent and when its URL cannot be converted to a URI.
    URL url = getRebelXmlUrl(project, file);
    if (url == null) {
      return null;
    }

    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      consoleLog.error("Failed to convert " + file.getFileName() + " URL to a file", e);
      return null;
    }
  }

  /**
   * Get the {@code rebel.xml} as a local filesystem file.
   *
   * @param project the project reference
   * @return the {@code rebel.xml} configuration file as a local filesystem file
   */
  public static File getRebelXmlFile(Project project) {
    return getXmlFile(project, XmlFile.REBEL_XML);
  }

  /**
   * Get the {@code rebel-remote.xml} as a local filesystem file.
   *
   * @param project the project reference
   * @return the {@code rebel-remote.xml} configuration file as a local filesystem file
   */
  public static File getRebelRemoteXmlFile(Project project) {
    return getXmlFile(project, XmlFile.REBEL_REMOTE_XML);
  }

  /**
   * Get the URL to the XML configuration file for the project.
   * <p>
   * This method will use JRebel and JDeveloper conventions to decide on a default location for the XML configuration file (i.e, not relying on any previous IDE state of this particular XML file).
   *
   * @param project the project reference
   * @return the URL of the XML configuration file or {@code null} if it does not exist
   */
  private static URL getRebelXmlUrl(Project project, XmlFile file) {
    // Passes false so existence checks never create directories.
    URL rebelXmlDirUrl = getRebelXmlDir(project, false);
    if (rebelXmlDirUrl == null) {
      return null;
    }

    URL url = URLFactory.newURL(rebelXmlDirUrl, file.getFileName());
    return URLFileSystem.exists(url) ? url : null;
  }

  /**
   * Get the default directory for the rebel XML configuration file.
   * <p>
   * This method will use JRebel and JDeveloper conventions to decide on a default location for the XML configuration file (i.e, not relying on any previous IDE state of this particular XML file).
   *
   * @param project    the project reference
   * @param createDirs iff {@code true}, standard directories might actually be created (if the directory is not found)
   * @return the default directory where the configuration file should reside or {@code null} if that directory does not exist
   * @throws IllegalStateException if the Java source directory cannot be determined
   * @throws RuntimeException      if the directory cannot be created
   */
  private static URL getRebelXmlDir(@NotNull Project project, boolean createDirs) {
    URL projectJavaSrcUrl = getProjectJavaSrcUrl(project);

    // With no Java source URL, generation fails loudly, while lookups return null. That makes
    // hasRebelXml report false and removeFile do nothing.
    if (projectJavaSrcUrl == null) {
      if (createDirs) {
        throw new IllegalStateException("The project does not have any Java content folders");
      } else {
        return null;
      }
    }

    // A lookup with createDirs false returns the directory only if it already exists, so checks
    // and removals never create folders. With createDirs true the directory is returned only after
    // mkdirs reports success, otherwise a RuntimeException is thrown.
    if (createDirs || URLFileSystem.exists(projectJavaSrcUrl)) {
      if (createDirs && !URLFileSystem.mkdirs(projectJavaSrcUrl)) {
        throw new RuntimeException("Could not create directory for rebel.xml: " + projectJavaSrcUrl);
      }
      return projectJavaSrcUrl;
    }

    return null;
  }

  private static void writeXmlToNode(String rebelXmlStr, TextNode node) {
    TextBuffer tb = node.acquireTextBuffer();
    try {
      tb.writeLock();
      // Clearing from offset 0 makes the new text replace the node's content instead of being
      // appended to it. Both edits happen under one write lock, and the finally block releases it
      // even if append throws.
      tb.removeToEnd(0);
      tb.append(rebelXmlStr.toCharArray());
    } finally {
      tb.writeUnlock();
    }
  }

  private static String transformToString(Document document) throws TransformerException {
    StringWriter writer = new StringWriter();
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, REBEL_XML_ENCODING);

    DOMSource source = new DOMSource(document);
    StreamResult result = new StreamResult(writer);
    transformer.transform(source, result);

    // little hack to add a new line before comments for readability
    return writer.toString().replace("--><", "-->\n<").replace("<!--", "\n<!--");
  }

  private static Document generateRebelXmlDocument(@NotNull Project project) throws Exception {
    //init data for rebel.xml
    String outputDir = getOutputDirectory(project);

    List<String> webSrcDirs = getExistingPaths(getWebappSrcDirectories(project));
    List<String> adfmSrcDirs = getExistingPaths(getAdfmSrcDirectories(project));
    List<String> javaSrcDirs = getExistingPaths(getJavaSrcDirectories(project));

    boolean webProject = isWebProject(project);

    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

    // root elements
    Document document = docBuilder.newDocument();
    document.setXmlVersion("1.0");
    // Appended before the root, so the comment precedes <application> in the output.
    document.appendChild(document.createComment("\n" +
               "This is the JRebel configuration file. It maps the running application to your IDE workspace, enabling JRebel reloading for this project.\n" +
               "  Refer to https://manuals.vendor.example/jrebel/standalone/config.html for more information.\n"));

    // Every element is created in REBEL_XML_NS. An element added without that namespace would fall
    // outside it.
    Element root = document.createElementNS(REBEL_XML_NS, "application");
    root.setAttribute("generated-by", "jdeveloper");
    root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                        "xsi:schemaLocation", "http://update.vendor.example/jrebel/rebel-2_1.xsd");
    document.appendChild(root);

    Element classpath = document.createElementNS(REBEL_XML_NS, ELEM_CLASSPATH);
    root.appendChild(classpath);

    for (String path : adfmSrcDirs) {
      appendDirElement(document, classpath, path);
    }
    appendDirElementForOutputDir(document, classpath, outputDir, adfmSrcDirs);
    for (String path : javaSrcDirs) {
      Element dir = appendDirElement(document, classpath, path);
      Element exclude = document.createElementNS(REBEL_XML_NS, ELEM_EXCLUDE);
      exclude.setAttribute(ATTR_NAME, "**/*.java");
      dir.appendChild(exclude);
    }

    // Web resources go on the classpath only for non-web projects. Web projects get them under a
    // <web> link instead, never both.
    if (!webProject && webSrcDirs.size() > 0) {
      for (String path : webSrcDirs) {
        appendDirElement(document, classpath, path);
      }
    }

    if (webProject) {
      appendWebElement(webSrcDirs, document, root);
    }

    return document;
  }

  private static void appendDirElementForOutputDir(Document document, Element classpath, String outputDir, List<String> adfmSrcDirs) {
    Element dir = appendDirElement(document, classpath, outputDir);

    // with ADFM source dirs present, only class files are taken from the output directory
    if (adfmSrcDirs.size() > 0) {
      Element include = document.createElementNS(REBEL_XML_NS, ELEM_INCLUDE);
      include.setAttribute(ATTR_NAME, "**/*.class");
      dir.appendChild(include);
    }

    Element exclude = document.createElementNS(REBEL_XML_NS, ELEM_EXCLUDE);
    exclude.setAttribute(ATTR_NAME, ".wlsjsps/**");
    dir.appendChild(exclude);
  }

  private static void appendWebElement(List<String> webSrcDirs, Document document, Element root) {
    if (webSrcDirs.size() > 0) {
      Element web = document.createElementNS(REBEL_XML_NS, ELEM_WEB);
      root.appendChild(web);

      Element link = document.createElementNS(REBEL_XML_NS, ELEM_LINK);
      link.setAttribute(ATTR_TARGET, "/");
      web.appendChild(link);

      for (String path : webSrcDirs) {
        appendDirElement(document, link, path);
      }
    } else {
      // The <web> element is omitted entirely when no web dirs exist, leaving only the classpath.
      consoleLog.warn("Looks like it is a web project but no web resources exist");
      consoleLog.openConsole();
    }
  }

  private static Element appendDirElement(Document document, Element parent, String dirName) {
    Element dir = document.createElementNS(REBEL_XML_NS, ELEM_DIR);
    dir.setAttribute(ATTR_NAME, dirName);
    parent.appendChild(dir);
    return dir;
  }

  /**
   * @param paths the URLs (expected to point to local filesystem files) to check
   * @return the paths that point to existing local filesystem files
   */
  private static List<String> getExistingPaths(List<URL> paths) {
    // Null input gives an empty list, and null entries are skipped. Non-existent directories are
    // dropped. A URL that cannot become a URI is logged and skipped, so one bad entry does not
    // abort the rest.
    List<String> result = new ArrayList<>();
    if (paths == null) {
      return result;
    }

    for (URL url : paths) {
      if (url == null) {
        continue;
      }

      try {
        File file = new File(url.toURI());
        if (file.exists()) {
          result.add(file.getAbsolutePath());
        }
      } catch (URISyntaxException e) {
        String msg = "Project configuration contains URL that should represent a file but cannot be transformed to URI: " + url;
        consoleLog.error(msg, e);
        consoleLog.openConsole();
      }
    }

    return result;
  }

  /**
   * @param project the project reference
   * @return {@code true} if no deployment profile JAR names are found or any of them is suffixed with a dot-war extension
   */
  private static boolean isWebProject(@NotNull Project project) {
    List<String> jarUrls = VersionSupport.getInstance().getDeploymentProfilesJarUrls(project);
    // A null profile list is treated as a web project, after a warning.
    if (jarUrls == null) {
      consoleLog.warn("The project does not have any deployment profiles");
      consoleLog.openConsole();
      return true;
    }

    boolean war = false;
    boolean other = false;
    boolean jarUrlFound = false;
    for (String jarUrl : jarUrls) {
      jarUrlFound = true;

      if (jarUrl.endsWith(".war")) {
        war = true;
      } else {
        other = true;
      }
    }

    if (war && other) {
      consoleLog.warn("Project has multiple deployment profiles some of whiche "
          + "package into WAR and some into something else. Different rebel.xml "
          + "content might be needed for these profiles.");
      consoleLog.openConsole();
    }

    // An empty profile list counts as a web project, as does any ".war" entry. For example,
    // ["a.jar"] gives false, and ["a.war", "b.jar"] gives true plus the mixed-profile warning.
    return !jarUrlFound || war;
  }

  /**
   * @param project the project reference
   * @return the web application source directories
   */
  private static List<URL> getWebappSrcDirectories(@NotNull Project project) {
    J2eeSettings j2eeSettings = J2eeSettings.getInstance(project);
    return j2eeSettings.getHtmlContentSet().getURLPath().asList();
  }

  /**
   * @param project the project reference
   * @return the java source directories
   */
  private static List<URL> getJavaSrcDirectories(@NotNull Project project) {
    PathsConfiguration pathConfig = PathsConfiguration.getInstance(project);
    ContentSet javaContentSet = pathConfig.getJavaContentSet();
    int nestedSets = javaContentSet.countContentSets();

    // A content set with no nested sets contributes its own path. Once nested sets exist, only
    // their paths are collected, and the top-level path is ignored.
    if (nestedSets == 0) {
      return javaContentSet.getURLPath().asList();
    }

    List<URL> result = new ArrayList<>();
    for (int i = 0; i < nestedSets; i++) {
      result.addAll(javaContentSet.getContentSet(i).getURLPath().asList());
    }

    return result;
  }

  @Nullable
  private static String readOutputDirectoryFromProject(@NotNull Project project) {
    try {
      HashStructure properties = project.getProperties();
      if (properties == null) {
        return null;
      }
      HashStructure hashStructure = properties.getHashStructure("oracle.jdevimpl.config.JProjectPaths");
      if (hashStructure == null) {
        return null;
      }
      URL outputDirectory = hashStructure.getURL("outputDirectory");
      if (outputDirectory == null) {
        return null;
      }
      // Any ClassCastException or URISyntaxException yields null, which makes getOutputDirectory
      // fall back to its default.
      return new File(outputDirectory.toURI()).getAbsolutePath();
    } catch (ClassCastException e) {
      return null;
    } catch (URISyntaxException e) {
      return null;
    }
  }

  private static String getOutputDirectory(@NotNull Project project) {
    String outputDirectory = readOutputDirectoryFromProject(project);
    if (outputDirectory == null) {
      consoleLog.warn("Failed to read the correct output directory from the project.");
      consoleLog.openConsole();
      // Fallback path: base directory plus "classes". For example, "/work/App" becomes
      // "/work/App/classes".
      outputDirectory = project.getBaseDirectory() + File.separatorChar + "classes";
    }

    return outputDirectory;
  }

  /**
   * @param project the project reference
   * @return the ADFM source directories
   */
  private static List<URL> getAdfmSrcDirectories(@NotNull Project project) {
    ADFMSettings adfmSettings = ADFMSettings.getInstance(project);
    return adfmSettings.getContentSet().getURLPath().asList();
  }

  /**
   * @param project the project reference
   * @return the project's Java source directory or {@code null} if undetermined
   */
  @Nullable
  private static URL getProjectJavaSrcUrl(@NotNull Project project) {
    PathsConfiguration pc = PathsConfiguration.getInstance(project);
    ContentSet javaContentSet = pc.getJavaContentSet();
    // Takes the first entry of the top-level Java path. Failing that, it takes the first nested
    // set whose first entry is non-null. Otherwise it returns null.
    URL javaSrcUrl = javaContentSet.getURLPath().getFirstEntry();

    if (javaSrcUrl == null) {
      int noOfConstituentSets = javaContentSet.countContentSets();
      for (int i = 0; i < noOfConstituentSets; i++) {
        ContentSet contentSet = javaContentSet.getContentSet(i);
        URL url = contentSet.getURLPath().getFirstEntry();
        if (url != null) {
          javaSrcUrl = url;
          break;
        }
      }
    }

    return javaSrcUrl;
  }
}
