/*
 * Reads two configuration sources into a Configuration: rebel-remote.xml supplies the remote id,
 * and rebel.xml supplies classpath directories and web links. build runs the remote file first, so
 * a missing id fails before rebel.xml is read. Each dir element passes through readDirEntry, which
 * expands a leading ${variable} against the workspace root, a RebelConf property or the project
 * root, canonicalizes the result and attaches an include/exclude pattern. The project and
 * workspace roots are canonicalized once in the constructor and shared by every entry. Unsupported
 * elements abort with a ConfigurationError.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.XmlUtil;
import com.talnolio.jrebel.remoting.util.e;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class ConfigurationBuilder {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ConfigurationBuilder.class);

  private final ConfigurationSource rebelXml;
  private final ConfigurationSource rebelRemoteXml;

  private final File workspacePath;
  private final File projectPath;

  public ConfigurationBuilder(@NotNull ConfigurationSource rebelXml, @NotNull ConfigurationSource rebelRemoteXml, @NotNull File projectRoot, @NotNull File workspaceRoot) {
    consoleLog.debug("Constructing remote configuration: "
      + " rebelXml[" + rebelXml + "]"
      + " rebelRemoteXml[" + rebelRemoteXml + "]"
      + " projectRoot[" + projectRoot + "]"
      + " workspaceRoot[" + workspaceRoot + "]"
    );
    // The annotations do not stop null at run time, so these explicit checks run before
    // canonicalization would dereference the arguments.
    if (rebelXml == null) throw new IllegalArgumentException("rebelXml is required");
    if (rebelRemoteXml == null) throw new IllegalArgumentException("rebelRemoteXml is required");
    if (projectRoot == null) throw new IllegalArgumentException("projectRoot is required");
    if (workspaceRoot == null) throw new IllegalArgumentException("workspaceRoot is required");

    try {
      // Canonical roots are in the same form as the canonical directory files built in
      // readDirEntry, where both are passed to e.a together; an IOException is rethrown as an
      // unchecked RuntimeException.
      workspaceRoot = workspaceRoot.getCanonicalFile();
      projectRoot = projectRoot.getCanonicalFile();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = workspaceRoot;
    this.projectPath = projectRoot;
  }

  @NotNull
  public Configuration build() {
    Configuration conf = new Configuration();
    parseRebelRemote(conf);
    parseRebelXml(conf);
    return conf;
  }

  private void parseRebelRemote(@NotNull Configuration conf) {
    consoleLog.debug("Parsing '" + rebelRemoteXml.getPathDescription() + "'");
    try {
      String contents = rebelRemoteXml.getContent();
      XMLElement root = XmlUtil.parse(contents);
      XMLElement idElement = XmlUtil.getChildElement(root, "id");
      if (idElement != null) {
        conf.setRemoteId(idElement.getContent());
      }
      else {
        // This exception, like any read or parse failure above, is caught below and rewrapped as a
        // ConfigurationError carrying the source description.
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      }
      consoleLog.debug("Parsed '{}' content:\n id: {}", rebelRemoteXml.getPathDescription(), conf.getRemoteId());
    }
    catch (Exception e) {
      throw new ConfigurationError("Error parsing rebel-remote.xml from " + rebelRemoteXml.getPathDescription(), e);
    }
  }

  private void parseRebelXml(@NotNull Configuration conf) {
    logSourceContent(rebelXml);
    try {
      // Read failures and malformed XML are caught separately so that they produce different
      // messages.
      parseRebelXml(rebelXml.getContent(), conf);
    }
    catch (IOException e) {
      throw new ConfigurationError("Failed to open rebel.xml from " + rebelXml.getPathDescription(), e);
    }
    catch (XMLParseException e) {
      throw new ConfigurationError("Failed to parse rebel.xml from " + rebelXml.getPathDescription(), e);
    }
  }

  private void logSourceContent(@NotNull ConfigurationSource source) {
    consoleLog.debug("Using source {}", source);
  }

  private void parseRebelXml(@NotNull String contents, @NotNull Configuration conf) throws IOException {
    XMLElement root = XmlUtil.parse(contents);
    // The root must be application; any other root name is rejected before any child is inspected.
    if (!"application".equals(root.getName())) {
      throw new ConfigurationError("Invalid rebel.xml");
    }

    XMLElement classpathEl = XmlUtil.getChildElement(root, "classpath");
    if (classpathEl != null) {
      conf.setClassPaths(readClasspath(classpathEl));
    }

    // web apps
    XMLElement webEl = XmlUtil.getChildElement(root, "web");
    if (webEl != null) {
      conf.setWebPaths(readWeb(webEl));
    }

    // war is checked after classpath and web, so errors in those elements are reported first.
    XMLElement warEl = XmlUtil.getChildElement(root, "war");
    if (warEl != null) {
      throw new ConfigurationError(unsupportedElementText("war"));
    }
  }

  @NotNull
  private List<Dir> readClasspath(@NotNull XMLElement element) throws IOException {
    List<Dir> res = new ArrayList<Dir>();

    XMLElement[] FEs = XmlUtil.getChildElements(element, "dir");
    // Dir equality covers file and pattern, so the same folder listed again with different
    // include/exclude rules is kept, not dropped.
    Set<Dir> seen = new HashSet<Dir>(); // Avoid duplicates
    for (XMLElement dirEl : FEs) {
      Dir dir = readDirEntry(dirEl, ResType.classpath, "");
      if (null != dir) {
        if (!seen.contains(dir)) {
          res.add(dir);
          seen.add(dir);
        }
        else {
          consoleLog.warn("Duplicate path in rebel.xml: '{}'. Ignoring the duplicate.", dirEl.getAttribute("name"));
        }
      }
    }

    // Unsupported elements
    for (String name : new String[] { "dirset", "jar", "jarset" }) {
      if (XmlUtil.getChildElements(element, name).length > 0) {
        throw new ConfigurationError(unsupportedElementText(name));
      }
    }

    return res;
  }

  @NotNull
  private static String unsupportedElementText(String elementName) {
    return String.format("JRebel Remoting does not support '%s' in rebel.xml", elementName);
  }

  @NotNull
  private List<Link> readWeb(@NotNull XMLElement element) throws IOException {
    List<Link> links = new ArrayList<Link>();

    // Parse links
    XMLElement[] elements = XmlUtil.getChildElements(element, "link");
    // One set spans all links, so a dir already taken by an earlier link is skipped in later links
    // even under a different target, because remotePrefix is not part of equality.
    Set<Dir> seen = new HashSet<Dir>(); // Avoid duplicates
    for (XMLElement linkEl : elements) {
      Link link = new Link();

      // The cleaned target becomes the remote prefix of every dir under this link.
      link.target = cleanUpRemotePrefix(XmlUtil.getAttribute(linkEl, "target"));

      // Parse dirs
      XMLElement[] dirEls = XmlUtil.getChildElements(linkEl, "dir");
      for (XMLElement dirEl : dirEls) {

        Dir dir = readDirEntry(dirEl, ResType.web, link.target);
        if (null != dir) {
          if (!seen.contains(dir)) {
            link.dirs.add(dir);
            seen.add(dir);
          }
          else {
            consoleLog.warn("Duplicate link dir path in rebel.xml: '{}'. Ignoring the duplicate.", dirEl.getAttribute("name"));
          }
        }
      }

      // Links whose dirs were all empty, skipped or duplicates are dropped.
      if (link.dirs.size() > 0) {
        links.add(link);
      }
    }

    return links;
  }

  @NotNull
  private static String cleanUpRemotePrefix(@Nullable String prefix) {
    // Example: ' /ctx/app/ ' trims to '/ctx/app/', normalizes to '/ctx/app' and loses its leading
    // slash, giving 'ctx/app'; a missing attribute becomes ''. Commons IO normalization returns
    // null for paths that climb above their root, such as '../x', hence the null fallback.
    prefix = FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator(StringUtils.trimToEmpty(prefix)));
    prefix = prefix == null ? "" : prefix;
    prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
    return prefix;
  }

  @Nullable
  private Dir readDirEntry(@NotNull XMLElement element, ResType resType, String remotePrefix) throws IOException {
    String relativePath = element.getStringAttribute("name", "");
    // Backslashes become forward slashes so the ${ and drive-letter checks below see one separator
    // style.
    String goodRelativePath = relativePath.replace('\\', '/');
    if (goodRelativePath.length() == 0) {
      consoleLog.warn("rebel.xml contains an empty path");
      return null;
    }

    File dirFullFile;

    // variables
    if (goodRelativePath.startsWith("${")) {
      // The search starts at index 2, just past '${', so varEnd of 2 means '${}' with an empty
      // name. Example: '${rebel.workspace.path}/app/classes' gives the name 'rebel.workspace.path'
      // and the remainder '/app/classes'.
      int varEnd = goodRelativePath.indexOf('}', 2);
      if ((varEnd == -1) || (varEnd == 2)) {
        throw new ConfigurationError("Illegal variable in " + relativePath);
      }

      String variableName = goodRelativePath.substring(2, varEnd);
      String value = goodRelativePath.substring(varEnd + 1);

      File variableValue;
      // rebel.workspace.path always maps to the canonical workspace root and is never looked up in
      // RebelConf.
      if (variableName.equals("rebel.workspace.path")) {
        variableValue = workspacePath;
      }
      else {
        String property = RebelConf.getProperty(variableName);
        if (property != null) {
          variableValue = new File(property);
        }
        else {
          // fallback to ${rebel.project.path}
          if (!"rebel.project.path".equals(variableName)) {
            consoleLog.info("Warning! Undefined variable in rebel.xml: ${" + variableName + "} is not defined in JVM arguments or in jrebel.properties. Replacing with full path to IDE project root. If that was intended, consider using variable ${rebel.project.path} instead.");
          }
          // A RebelConf property named rebel.project.path takes precedence; without one, that name
          // and any other undefined name both resolve to the canonical project root, and only the
          // other names log the warning.
          variableValue = projectPath;
        }
      }

      consoleLog.info("Expanding ${" + variableName + "} to '" + variableValue.getAbsolutePath() + "'");

      // Avoid double slashes
      if (value.startsWith("/")) {
        // Drops one leading slash, so '/app/classes' becomes 'app/classes' before it is joined
        // with the variable value.
        value = value.substring(1);
      }

      // The canonical form resolves '..' segments and symlinks; if the result is not an existing
      // directory, only a warning is logged and the Dir is still created.
      dirFullFile = new File(variableValue, value).getCanonicalFile(); // Canonical filename
      // Try to give a hint to the user
      if (!isExistingDirectory(dirFullFile)) {
        consoleLog.warn("Directory '" + dirFullFile + "' defined in rebel.xml was not found!");
      }
    }
    // relative path, no leading $
    else {
      // Windows drive letter path on a filesystem with Unix style filenames
      if (goodRelativePath.length() > 1 && goodRelativePath.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
        // A colon as second character, as in 'c:/work', combined with a project root starting with
        // '/' is treated as a Windows path on a Unix-style filesystem, and the entry is skipped.
        consoleLog.warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: '" + goodRelativePath + "'");
        return null;
      }
      // Without a variable the path goes straight to java.io.File, so a relative name is resolved
      // against the process working directory, not the project root.
      File dirFile = new File(goodRelativePath);
      dirFullFile = dirFile.getCanonicalFile();
      if (!isExistingDirectory(dirFullFile)) {
        consoleLog.warn("Directory '" + dirFullFile + "' defined in rebel.xml was not found!");
      }
    }

    // Parse include and exclude elements
    String[] includeArray = collectAttributeValues(element, "include", "name");
    String[] excludeArray = collectAttributeValues(element, "exclude", "name");
    // Include and exclude names feed one AntPathPattern, which then takes part in Dir equality.
    final AntPathPattern pathPattern = new AntPathPattern(includeArray, excludeArray, false);

    // This result is stored as the project-relative path, and Dir treats null there as outside the
    // project.
    String pathInsideProject = e.a(projectPath, dirFullFile);

    return new Dir(dirFullFile, pathPattern, pathInsideProject, resType, remotePrefix);
  }

  @NotNull
  private String[] collectAttributeValues(@NotNull XMLElement element, @NotNull String elementName, @NotNull String attributeName) {
    XMLElement[] elements = XmlUtil.getChildElements(element, elementName);
    List<String> attrValues = new ArrayList<String>();
    for (XMLElement includeElement : elements) {
      String include = XmlUtil.getAttribute(includeElement, attributeName);
      // Children that lack the attribute are skipped rather than added as null.
      if (include != null) {
        attrValues.add(include);
      }
    }
    return attrValues.toArray(new String[attrValues.size()]);
  }

  private boolean isExistingDirectory(@NotNull File file) {
    // A regular file at the path fails isDirectory and so also triggers the not-found warning.
    return file.exists() && file.isDirectory();
  }

}
