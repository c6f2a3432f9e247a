/*
 * Turns a rebel-remote.xml source and a rebel.xml source into a Configuration for the remote
 * client. The constructor rejects null inputs and canonicalizes the project and workspace roots,
 * which later serve as bases for variable expansion and for deciding whether a directory is stored
 * project-relative. build reads the remote id first, then classpath dirs and web links from
 * rebel.xml. Each dir goes through readDirEntry, which expands a leading variable, resolves the
 * path and attaches include/exclude patterns. Parse failures are reported as ConfigurationError.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.XmlUtil;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Builds configuration from Rebel.xml and Rebel-remote.xml files for consumption by a Remote client.
 */
public class ConfigurationBuilder {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ConfigurationBuilder.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ConfigurationBuilder.class);

  private final Source rebelXml;
  private final Source rebelRemoteXml;
  private final File workspacePath;
  private final File projectPath;

  /**
   * @param rebelXml
   *          source of Rebel.xml
   * @param rebelRemoteXml
   *          source of Rebel-remote.xml
   * @param projectRoot
   *          the root path of the project
   * @param workspaceRoot
   *          the root path of the workspace
   */
  public ConfigurationBuilder(@NotNull Source rebelXml, @NotNull Source rebelRemoteXml, @NotNull File projectRoot,
                              @NotNull File workspaceRoot) {
    // This runs before the null checks, so a null argument is logged as "null" just before the
    // exception.
    consoleLog.debug("Constructing remote configuration: " + " rebelXml[" + rebelXml + "]"
               + " rebelRemoteXml[" + rebelRemoteXml + "]"
               + " projectRoot[" + projectRoot + "]"
               + " workspaceRoot[" + workspaceRoot + "]");

    if (rebelXml == null) {
      throw new IllegalArgumentException("rebelXml is required");
    }
    if (rebelRemoteXml == null) {
      throw new IllegalArgumentException("rebelRemoteXml is required");
    }
    if (projectRoot == null) {
      throw new IllegalArgumentException("projectRoot is required");
    }
    if (workspaceRoot == null) {
      throw new IllegalArgumentException("workspaceRoot is required");
    }

    // Canonical forms remove '..' and symlinks, so the equals comparisons in isSubdirectory
    // compare like with like; an IOException here is rethrown unchecked.
    File _workspacePath, _projectPath;
    try {
      _workspacePath = workspaceRoot.getCanonicalFile();
      _projectPath = projectRoot.getCanonicalFile();
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }

    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = _workspacePath;
    this.projectPath = _projectPath;
  }

  /**
   * Walks up through every parent using File.equals, which compares path strings, so both
   * arguments must be canonical. A directory counts as its own subdirectory.
   */
  private boolean isSubdirectory(File parentToCheck, File directory) {
    File d = directory;
    while (d != null) {
      if (d.equals(parentToCheck)) {
        return true;
      }
      d = d.getParentFile();
    }
    return false;
  }

  /**
   * Example: project /w/p and an existing directory /w/p/out/classes give out/classes/. Callers
   * only use this after isSubdirectory has confirmed the prefix.
   */
  private String relativize(File base, File child) {
    URI uri = base.toURI();
    URI relative = uri.relativize(child.toURI());
    return relative.toString();
  }

  /**
   * Builds the configuration.
   * 
   * @return the configuration
   */
  @NotNull
  public Configuration build() {
    Configuration configuration = new Configuration();
    // The remote file is parsed first, so a missing or bad remote id fails before rebel.xml is
    // read; both steps write into the same configuration.
    parseRebelRemote(configuration);
    parseRebelXml(configuration);
    return configuration;
  }

  /**
   * Parses the remote ID from rebel-remote.xml.
   */
  private void parseRebelRemote(@NotNull Configuration configuration) {
    consoleLog.debug("Parsing '" + rebelRemoteXml.getPath() + "'");

    InputStream rebelRemoteXmlIn = null;
    try {
      rebelRemoteXmlIn = rebelRemoteXml.getInputStream();
      // A null stream is turned into an exception so that it is reported through the same
      // ConfigurationError wrapper below.
      if (rebelRemoteXmlIn == null) {
        throw new FileNotFoundException("rebel-remote.xml not found");
      }

      XMLElement root = XmlUtil.parse(rebelRemoteXmlIn);
      XMLElement idEl = XmlUtil.getChildElement(root, "id");
      if (idEl == null)
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      configuration.setRemoteId(idEl.getContent());
      consoleLog.debug("Parsed '{}' content:\n id: {}", rebelRemoteXml.getPath(), configuration.getRemoteId());
    }
    catch (Exception e) {
      // Catches every exception, including the missing-id IllegalStateException, and attaches the
      // source path.
      throw new ConfigurationError("Error parsing rebel-remote.xml from " + rebelRemoteXml.getPath(), e);
    }
    finally {
      IoUtil.closeStream(rebelRemoteXmlIn);
    }
  }

  /** Parses rebel.xml. */
  private void parseRebelXml(@NotNull Configuration configuration) {
    // Opens the source a separate time only for logging, so the Source must be readable more than
    // once; parsing below gets a fresh stream.
    logSourceContent(rebelXml);
    InputStream rebelXmlIn = null;
    try {
      rebelXmlIn = rebelXml.getInputStream();
      parseRebelXml(rebelXmlIn, configuration);
    }
    catch (IOException ioe) {
      throw new ConfigurationError("Failed to open rebel.xml from " + rebelXml.getPath(), ioe);
    }
    catch (XMLParseException e) {
      throw new ConfigurationError("Failed to parse rebel.xml from " + rebelXml.getPath(), e);
    }
    finally {
      IoUtil.closeStream(rebelXmlIn);
    }
  }

  private void logSourceContent(@NotNull Source source) {
    InputStream in = null;
    try {
      in = source.getInputStream();
      // Reads the whole stream as UTF-8. Any failure is ignored, so logging can never stop the
      // parse.
      consoleLog.debug("Remote source [{}] contents [{}]", source, IOUtils.toString(in, "UTF-8"));
    }
    catch (Exception e) {
      // logging the content is best effort only
    }
    finally {
      IoUtil.closeStream(in);
    }
  }

  private void parseRebelXml(@NotNull InputStream input, @NotNull Configuration configuration) throws IOException {
    XMLElement root = XmlUtil.parse(input);
    // The root element must be <application>; any other root is rejected before any data is read.
    if (!"application".equals(root.getName())) {
      throw new ConfigurationError("Invalid rebel.xml");
    }

    // read classpaths
    XMLElement classpaths = XmlUtil.getChildElement(root, "classpath");
    if (classpaths != null) {
      // classpath and web are optional. When either is absent, the matching setter is never
      // called.
      configuration.setClassPaths(readClasspath(classpaths));
    }

    // read web definitions
    XMLElement web = XmlUtil.getChildElement(root, "web");
    if (web != null) {
      configuration.setWebPaths(readWeb(web));
    }

    // does not support war entries
    XMLElement war = XmlUtil.getChildElement(root, "war");
    // The war check comes last, after classpath and web are already set, but the exception stops
    // build from returning the configuration.
    if (war != null) {
      throw new ConfigurationError(unsupportedElementText("war"));
    }
  }

  @NotNull
  private List<Dir> readClasspath(@NotNull XMLElement classpaths) throws IOException {
    List<Dir> dirs = new ArrayList<Dir>();

    XMLElement[] dirElements = XmlUtil.getChildElements(classpaths, "dir");
    // Duplicate detection depends on Dir equality. The first occurrence is kept, and document
    // order is preserved in dirs.
    Set<Dir> uniquePaths = new HashSet<Dir>();
    for (XMLElement dirEl : dirElements) {
      Dir dir = readDirEntry(dirEl);
      if (dir != null) {
        if (uniquePaths.contains(dir)) {
          consoleLog.warn("Duplicate path in rebel.xml: '{}'. Ignoring the duplicate.", dirEl.getAttribute("name"));
        } else {
          dirs.add(dir);
          uniquePaths.add(dir);
        }
      }
    }
    
    // These elements are checked only after all dirs are read, so an error inside a dir entry is
    // reported first.
    for (String element : new String[] { "dirset", "jar", "jarset" }) {
      if (XmlUtil.getChildElements(classpaths, element).length > 0) {
        throw new ConfigurationError(unsupportedElementText(element));
      }
    }

    return dirs;
  }
  
  @NotNull
  private static String unsupportedElementText(String element) {
    return String.format("JRebel Remoting does not support '%s' in rebel.xml", element);
  }

  @NotNull
  private List<Link> readWeb(@NotNull XMLElement web) throws IOException {
    List<Link> links = new ArrayList<Link>();

    XMLElement[] linkEls = XmlUtil.getChildElements(web, "link");
    // One set is shared by all links, so a dir listed under two links is kept only under the
    // first.
    Set<Dir> uniquePaths = new HashSet<Dir>();
    for (XMLElement linkEl : linkEls) {
      Link link = new Link();

      link.target = XmlUtil.getAttribute(linkEl, "target");
      // A missing target defaults to "/", and a trailing slash is added, so target="static"
      // becomes "static/".
      if (link.target == null) {
        link.target = "/";
      }

      if (!link.target.endsWith("/")) {
        link.target += "/";
      }

      XMLElement[] dirEls = XmlUtil.getChildElements(linkEl, "dir");
      for (XMLElement dirEl : dirEls) {
        Dir dir = readDirEntry(dirEl);
        if (dir != null) {
          if (uniquePaths.contains(dir)) {
            consoleLog.warn("Duplicate link dir path in rebel.xml: '{}'. Ignoring the duplicate.", dirEl.getAttribute("name"));
          } else {
            link.dirs.add(dir);
            uniquePaths.add(dir);
          }
        }
      }

      // Links left with no usable dirs are dropped.
      if (link.dirs.size() > 0) {
        links.add(link);
      }
    }

    return links;
  }

  /**
   * Extracts workspace and project paths and resolves vars there if needed
   * 
   * @param xe xml element
   * @return {@link Dir}, or null if the path is empty or not usable on this filesystem
   * @throws IOException if a path cannot be canonicalized
   */
  @Nullable
  private Dir readDirEntry(@NotNull XMLElement xe) throws IOException {
    String pathOriginal = xe.getStringAttribute("name");
    // Backslashes become forward slashes so that Windows-style entries parse the same way as unix
    // ones.
    String path = pathOriginal.replace('\\', '/');
    boolean absolute = false;

    if (path.length() == 0) {
      consoleLog.warn("rebel.xml contains an empty path");
      return null;
    }

    File workspaceFile = null;
    File file;
    String location;

    if (path.startsWith("${")) {
      // relative against the path the variable resolves to
      int end = path.indexOf('}', 2);
      // A value of -1 means the brace is never closed, and 2 means an empty name as in "${}".
      if (end == -1 || end == 2) {
        throw new ConfigurationError("Illegal variable in " + pathOriginal);
      }

      String variable = path.substring(2, end);
      String suffix = path.substring(end + 1);
      // rebel.workspace.path maps to the workspace root. Any other name is looked up as a custom
      // property first, even rebel.project.path. If there is no property, it falls back to the
      // project root and warns only for names other than rebel.project.path.
      if (variable.equals("rebel.workspace.path")) {
        workspaceFile = this.workspacePath;
      } else {
        String property = JRebelConfiguration.getDefault().getCustomProperty(variable);
        if (property != null) {
          workspaceFile = new File(property);
        } else if (!"rebel.project.path".equals(variable)) {
          consoleLog.info("Warning! Undefined variable in rebel.xml: ${" + variable + "} is not defined in " +
            "JVM arguments or in jrebel.properties. Replacing with full path to IDE project root. " +
              "If that was intended, consider using variable ${rebel.project.path} instead.");
          workspaceFile = this.projectPath;
        } else {
          workspaceFile = this.projectPath;
        }
      }

      consoleLog.info("Expanding ${" + variable + "} to '" + workspaceFile.getAbsolutePath() + "'");

      // Example: "${rebel.workspace.path}/app/classes" gives the suffix app/classes, which is
      // resolved under the workspace root.
      if (suffix.startsWith("/"))
        suffix = suffix.substring(1);
      file = new File(workspaceFile, suffix).getCanonicalFile();

      // A missing directory only causes a warning; the entry is still returned.
      if (!isExistingDirectory(file)) {
        consoleLog.warn("Directory '" + file + "' defined in rebel.xml was not found!");
      }

      // Paths inside the project become relative and are later given a leading slash. Project /w/p
      // with an existing /w/p/bin gives "/bin/", and the project root itself gives "/".
      if (isSubdirectory(projectPath, file)) {
        location = relativize(projectPath, file);
        log.trace("Relativize location: '{}' to pathName: '{}'", file, location);
        absolute = true;
      } else {
        // Paths outside the project are stored as absolute paths with forward slashes.
        location = file.getAbsolutePath().replace("\\", "/");
      }

    }
    // drive letter path, but the filesystem is unix style
    else if (path.length() > 1 && path.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
      consoleLog.warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: '" + path
                + "'");
      return null;
    }
    // plain path
    else {
      // A relative plain path is resolved against the process working directory by
      // getCanonicalFile.
      file = new File(path).getCanonicalFile();

      if (!isExistingDirectory(file)) {
        consoleLog.warn("Directory '" + file + "' defined in rebel.xml was not found!");
      }

      if (isSubdirectory(projectPath, file)) {
        location = relativize(projectPath, file);
        log.trace("Relativize location: '{}' to pathName: '{}'", file, location);
        absolute = true;
      } else {
        // Unlike the variable branch, this keeps the original text unchanged, including any
        // backslashes.
        location = pathOriginal;
      }
    }

    if (!location.endsWith("/")) {
      location += "/";
    }
    
    // Only project-relative locations get a leading slash, because only they set absolute.
    if (absolute && !location.startsWith("/")) {
      location = "/" + location;
    }

    // The patterns come from the name attributes of nested include and exclude elements; children
    // without a name are ignored.
    String[] activeIncludes = collectAttributeValues(xe, "include", "name");
    String[] activeExcludes = collectAttributeValues(xe, "exclude", "name");
    AntPathPattern pattern = new AntPathPattern(activeIncludes, activeExcludes, false);
    
    // The Dir holds both the location string built above and the resolved absolute path on this
    // machine.
    return new Dir(location, file.getAbsolutePath(), pattern);
  }

  @NotNull
  private String[] collectAttributeValues(@NotNull XMLElement el, @NotNull String childElementName, @NotNull String attributeName) {
    XMLElement[] includeEls = XmlUtil.getChildElements(el, childElementName);
    List<String> ids = new ArrayList<String>();
    for (XMLElement e : includeEls) {
      String value = XmlUtil.getAttribute(e, attributeName);
      if (value != null) {
        ids.add(value);
      }
    }
    return ids.toArray(new String[ids.size()]);
  }

  private boolean isExistingDirectory(@NotNull File path) {
    // Returns false both for missing paths and for regular files.
    return path.exists() && path.isDirectory();
  }
}
