/*
 * Builds a Configuration from two XML sources: rebel-remote.xml supplies the remote id, and
 * rebel.xml supplies classpath directories and web links. The constructor canonicalizes the
 * project and workspace paths once. build() then parses the remote file before rebel.xml, and a
 * failure in either step throws instead of returning the configuration. Each dir element becomes a
 * Dir through readDirEntry, which resolves ${...} variables and absolute or project-relative paths
 * and attaches an Ant-style include/exclude pattern. Duplicate directories are logged and skipped,
 * while war, jar, jarset and dirset elements abort the build.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.PathUtil;
import com.talnolio.jrebel.remoting.util.XmlUtil;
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
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ConfigurationBuilder {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ConfigurationBuilder.class);
  private static final Log log = Log.getInstance(ConfigurationBuilder.class);

  private final ConfigurationSource rebelXml;
  private final ConfigurationSource rebelRemoteXml;
  private final File workspacePath;
  private final File projectPath;

  /**
   * @param rebelXml source of the rebel.xml content
   * @param projectPath root of the project
   * @param workspacePath root of the workspace. Can be null!
   */
  public ConfigurationBuilder(@NotNull ConfigurationSource rebelXml, @NotNull ConfigurationSource rebelRemoteXml, @NotNull File projectPath, @Nullable File workspacePath) {
    // Logs the raw arguments before the null checks, so the log shows what was passed even when
    // construction fails.
    consoleLog.debug("Constructing remote configuration:  rebelXml[" + rebelXml + "] rebelRemoteXml[" + rebelRemoteXml + "] projectRoot[" + projectPath + "] workspaceRoot[" + workspacePath + "]");
    if (rebelXml == null) {
      throw new IllegalArgumentException("rebelXml is required");
    }
    if (rebelRemoteXml == null) {
      throw new IllegalArgumentException("rebelRemoteXml is required");
    }
    if (projectPath == null) {
      throw new IllegalArgumentException("projectRoot is required");
    }
    // Canonical paths resolve links and "..", so later relative-path calculations and Dir equality
    // compare resolved locations. An IOException here is wrapped unchecked.
    try {
      if (workspacePath != null) {
        workspacePath = workspacePath.getCanonicalFile();
      }
      projectPath = projectPath.getCanonicalFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = workspacePath;
    this.projectPath = projectPath;
  }

  @NotNull
  public Configuration build() {
    Configuration configuration = new Configuration();
    // The order is fixed: if rebel-remote.xml fails, rebel.xml is never read.
    parseRebelRemote(configuration);
    parseRebelXml(configuration);
    return configuration;
  }

  private void parseRebelRemote(@NotNull Configuration configuration) {
    consoleLog.debug("Parsing '" + rebelRemoteXml.getPathDescription() + "'");
    // Any failure, including the missing-id IllegalStateException below, is rethrown as
    // ConfigurationError naming the source.
    try {
      String content = rebelRemoteXml.getContent();
      XMLElement rebelRemote = XmlUtil.parse(content);
      XMLElement idElement = XmlUtil.getChildElement(rebelRemote, "id");
      if (idElement == null) {
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      }
      // The id is the text content of the id child element, not an attribute.
      configuration.setRemoteId(idElement.getContent());
      consoleLog.debug("Parsed '{}' content:\n id: {}", rebelRemoteXml.getPathDescription(), configuration.getRemoteId());
    } catch (Exception e) {
      throw new ConfigurationError("Error parsing rebel-remote.xml from " + rebelRemoteXml.getPathDescription(), e);
    }
  }

  private void parseRebelXml(@NotNull Configuration configuration) {
    logSourceContent(rebelXml);
    try {
      // A ConfigurationError thrown inside the overload passes through unchanged. Only I/O and XML
      // parse failures get wrapped here.
      parseRebelXml(rebelXml.getContent(), configuration);
    } catch (IOException e) {
      throw new ConfigurationError("Failed to open rebel.xml from " + rebelXml.getPathDescription(), e);
    } catch (XMLParseException e) {
      throw new ConfigurationError("Failed to parse rebel.xml from " + rebelXml.getPathDescription(), e);
    }
  }

  private void logSourceContent(@NotNull ConfigurationSource source) {
    consoleLog.debug("Using source {}", source);
  }

  private void parseRebelXml(@NotNull String content, @NotNull Configuration configuration) throws IOException {
    XMLElement config = XmlUtil.parse(content);

    // The root element must be application, or nothing else is read.
    if (!"application".equals(config.getName())) {
      throw new ConfigurationError("Invalid rebel.xml");
    }

    XMLElement classpathElement = XmlUtil.getChildElement(config, "classpath");
    // Without a classpath element, setClassPaths is never called.
    if (classpathElement != null) {
      configuration.setClassPaths(readClasspath(classpathElement));
    }
    XMLElement webElement = XmlUtil.getChildElement(config, "web");
    if (webElement != null) {
      configuration.setWebPaths(readWeb(webElement));
    }
    XMLElement warElement = XmlUtil.getChildElement(config, "war");
    // Rejected only after classpath and web were parsed. Because the exception aborts build(),
    // that partial work is never returned.
    if (warElement != null) {
      throw new ConfigurationError(unsupportedElementText("war"));
    }
  }

  @NotNull
  private List<Dir> readClasspath(@NotNull XMLElement classpathEl) throws IOException {
    List<Dir> dirs = new ArrayList<Dir>();
    XMLElement[] array = XmlUtil.getChildElements(classpathEl, "dir");
    Set<Dir> duplicateDirs = new HashSet<Dir>(); // duplicate detection relies on Dir's hashCode and equals
    for (XMLElement dirElemnent : array) {
      // A null Dir means the entry was skipped, for an empty name or a drive-letter path on a
      // POSIX project.
      Dir dir = readDirEntry(dirElemnent, ResType.classpath, "");
      if (dir != null) {
        // A duplicate means the same canonical directory with an equal pattern. The same folder
        // listed with different includes is kept twice.
        if (duplicateDirs.contains(dir)) {
          consoleLog.warn("Duplicate path in rebel.xml: '{}'. Ignoring the duplicate.", dirElemnent.getAttribute("name"));
        } else {
          dirs.add(dir);
          duplicateDirs.add(dir);
          log.info("Found classpath dir '{}' for project '{}'", dir.getAbsolutePath(), projectPath);
        }
      }
    }
    // reject unsupported classpath elements
    for (String tagName : new String[]{"dirset", "jar", "jarset"}) {
      // This check runs after the dir loop, so any dirset, jar or jarset child fails the whole
      // file even when valid dirs were found.
      XMLElement[] children = XmlUtil.getChildElements(classpathEl, tagName);
      if (children.length > 0) {
        throw new ConfigurationError(unsupportedElementText(tagName));
      }
    }
    return dirs;
  }

  @NotNull
  private static String unsupportedElementText(String tagName) {
    return String.format("JRebel Remoting does not support '%s' in rebel.xml", tagName);
  }

  @NotNull
  private List<Link> readWeb(@NotNull XMLElement webEl) throws IOException {
    List<Link> links = new ArrayList<Link>();
    XMLElement[] linkEls = XmlUtil.getChildElements(webEl, "link");
    // This set spans all links, and Dir equality ignores the remote prefix. A directory repeated
    // under a second link with another target is therefore dropped as a duplicate.
    Set<Dir> duplicateDirs = new HashSet<Dir>(); // duplicate detection relies on Dir's hashCode and equals
    for (XMLElement linkEl : linkEls) {
      Link link = new Link();
      // The cleaned target becomes the remote prefix of every dir in this link. A missing target
      // yields "".
      link.target = cleanUpRemotePrefix(XmlUtil.getAttribute(linkEl, "target"));

      XMLElement[] dirEls = XmlUtil.getChildElements(linkEl, "dir");
      for (XMLElement dirEl : dirEls) {
        Dir dir = readDirEntry(dirEl, ResType.web, link.target);
        if (dir != null) {
          if (duplicateDirs.contains(dir)) {
            consoleLog.warn("Duplicate link dir path in rebel.xml: '{}'. Ignoring the duplicate.", dirEl.getAttribute("name"));
          } else {
            link.dirs.add(dir);
            duplicateDirs.add(dir);
            log.info("Found web dir '{}' with target '{}' for project '{}'", dir.getAbsolutePath(), link.target, projectPath);
          }
        }
      }

      // Links whose dirs were all skipped or duplicates are left out.
      if (link.dirs.size() > 0) {
        links.add(link);
      }
    }
    return links;
  }

  @NotNull
  private static String cleanUpRemotePrefix(@Nullable String prefix) {
    // Example: " /WEB-INF/classes/ " is trimmed, loses its trailing separator and gets unix
    // separators as "/WEB-INF/classes". The leading-slash step below then turns it into
    // "WEB-INF/classes".
    prefix = FilenameUtils.normalizeNoEndSeparator(StringUtils.trimToEmpty(prefix));
    prefix = FilenameUtils.separatorsToUnix(prefix);
    if (prefix == null) { // normalization yields null for paths it cannot resolve
      return "";
    }
    // Only one leading slash is removed.
    if (prefix.startsWith("/")) {
      prefix = prefix.substring(1);
    }
    return prefix;
  }

  @Nullable
  private Dir readDirEntry(@NotNull XMLElement dirEl, ResType resType, String prefix) throws IOException {
    // A missing name attribute reads as "" and is rejected just below.
    final String dirName = dirEl.getStringAttribute("name", "");
    // Backslashes become forward slashes so the ${, drive-letter and leading-slash checks below
    // work the same for Windows-style names.
    final String fixed = dirName.replace('\\', '/');
    if (fixed.length() == 0) {
      consoleLog.warn("rebel.xml contains an empty path");
      return null;
    }
    File dirFile;
    String relativePath;
    if (fixed.startsWith("${")) {
      // handle ${property} references
      final int endIndex = fixed.indexOf('}', 2);
      // This rejects a missing closing brace and the empty key "${}", where the brace sits at
      // index 2.
      if (endIndex == -1 || endIndex == 2) {
        throw new ConfigurationError("Illegal variable in " + dirName);
      }
      final String key = fixed.substring(2, endIndex);
      // Example: "${rebel.workspace.path}/app/classes" gives key "rebel.workspace.path" and
      // relativePath "/app/classes". The slash is stripped below, leaving "app/classes" under the
      // workspace.
      relativePath = fixed.substring(endIndex + 1);
      File fileValue;
      // use ws path only if it is not null
      if (key.equals("rebel.workspace.path") && workspacePath != null) {
        fileValue = workspacePath;
      } else {
        String customProperty = JRebelConfiguration.getDefault().getCustomProperty(key);
        if (customProperty != null) {
          fileValue = new File(customProperty);
        } else if (key.startsWith("rebel.projectpath.")) {
          consoleLog.warn("Using projectPath fallback for variable: " + key);
          fileValue = projectPath;
        } else if ("rebel.project.path".equals(key)) {
          // just ignore it - everything is normal
          fileValue = projectPath;
        } else {
          consoleLog.info("Warning! Undefined variable in rebel.xml: ${" + key + "} is not defined in JVM arguments or in jrebel.properties. "
                          + "Replacing with full path to IDE project root. If that was intended, consider using variable ${rebel.project.path} instead.");
          fileValue = projectPath;
        }

      }
      consoleLog.info("Expanding ${" + key + "} to '" + fileValue.getAbsolutePath() + "'");
      if (relativePath.startsWith("/")) {
        relativePath = relativePath.substring(1);
      }
      // The variable's value is the parent and the remainder is the child. A missing directory is
      // only warned about, and the Dir is still returned.
      dirFile = new File(fileValue, relativePath).getCanonicalFile();
      if (!isExistingDirectory(dirFile)) {
        consoleLog.warn("Directory '" + dirFile + "' defined in rebel.xml was not found!");
      }
    } else if (fixed.length() > 1 && fixed.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
      // we are running on posix
      consoleLog.warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: '" + fixed + "'");
      // A path like "C:/work/classes" cannot be resolved when the project path starts with "/", so
      // the entry is skipped rather than turned into a bogus relative path.
      return null;
    } else {
      // handle absolute and relative paths
      File fixedFile = new File(fixed);
      // A name that is absolute or starts with "/" is used as is. Otherwise it is resolved under
      // the project root, so "target/classes" becomes projectPath/target/classes.
      dirFile = (fixedFile.isAbsolute() || fixed.startsWith("/") ? fixedFile : new File(projectPath, fixed)).getCanonicalFile();
      if (!isExistingDirectory(dirFile)) {
        consoleLog.warn("Directory '" + dirFile + "' defined in rebel.xml was not found!");
      }
    }
    // process includes and excludes

    String[] includes = collectAttributeValues(dirEl, "include", "name");
    String[] excludes = collectAttributeValues(dirEl, "exclude", "name");
    final AntPathPattern pattern = new AntPathPattern(includes, excludes, false);
    // PathUtil's result is stored as the project-relative path, and Dir treats a null there as
    // outside the project. The given prefix is the link target for web dirs and "" for classpath
    // dirs.
    return new Dir(dirFile, pattern, PathUtil.calculateRelativePath(projectPath, dirFile), resType, prefix);
  }

  @NotNull
  private String[] collectAttributeValues(@NotNull XMLElement base, @NotNull String elementName, @NotNull String attributeName) {
    XMLElement[] elements = XmlUtil.getChildElements(base, elementName);
    List<String> values = new ArrayList<String>();
    for (XMLElement element : elements) {
      // Include or exclude elements without the attribute are skipped. No matching elements give
      // an empty array.
      String value = XmlUtil.getAttribute(element, attributeName);
      if (value != null) {
        values.add(value);
      }
    }
    return values.toArray(new String[values.size()]);
  }

  private boolean isExistingDirectory(@NotNull File dir) {
    return dir.exists() && dir.isDirectory();
  }

}
