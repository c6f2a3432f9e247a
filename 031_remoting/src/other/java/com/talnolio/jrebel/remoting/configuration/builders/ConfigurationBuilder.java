/*
 * Turns a rebel-remote.xml source and a rebel.xml source into a filled Configuration.
 * rebel-remote.xml supplies the remote id and an optional hex public key; rebel.xml supplies
 * classpath dirs and web links. The constructor canonicalizes both roots and decides once whether
 * the project lies inside the workspace, which controls how ${rebel.workspace.path} is expanded.
 * Each dir entry becomes a path relative to the project root, starting and ending with "/", paired
 * with an Ant-style include/exclude pattern. Entries resolving outside the project are dropped
 * with a warning. The unsupported elements war, dirset, jar and jarset raise ConfigurationError.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.ConfigurationImpl;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.XmlUtil;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;
import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * 
 * Builds a remoting configuration from rebel.xml and rebel-remote.xml.
 */
public class ConfigurationBuilder {

  protected final Source rebelXml;
  protected final Source rebelRemoteXml;
  protected final File workspacePath;
  protected final File projectPath;
  /**
   * True when projectRoot is neither the workspace root nor beneath it; readDirEntry then ignores
   * entries that use the workspace variable.
   */
  protected final boolean projectOutsideWs;

  /**
   * The constructor already logs through this default, before setLogger can replace it.
   */
  protected Logger log = new BaseLogger();

  public ConfigurationBuilder(Source rebelXml, Source rebelRemoteXml, File projectRoot, File workspaceRoot) {
    
    if (rebelXml == null) throw new IllegalArgumentException("rebelXml is required");
    if (rebelRemoteXml == null) throw new IllegalArgumentException("rebelRemoteXml is required");
    if (projectRoot == null) throw new IllegalArgumentException("projectRoot is required");
    if (workspaceRoot == null) throw new IllegalArgumentException("workspaceRoot is required");
    
    // Canonical forms let isSubdirectory compare with File.equals even when the given paths
    // contain "." or ".." or symbolic links; an IOException is rethrown unchecked.
    try {
      workspaceRoot=workspaceRoot.getCanonicalFile();
      projectRoot=projectRoot.getCanonicalFile();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
   
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = workspaceRoot;
    this.projectPath = projectRoot;

    if (!isSubdirectory(workspaceRoot, projectRoot)) {
      log.debug("Project is stored outside of workspace, rebel.xml must not use ${rebel.workspace.path}");
      projectOutsideWs = true;
    }
    else projectOutsideWs = false;
  }

  /**
   * Climbs from child through getParentFile until it reaches base or runs out of parents; base
   * counts as its own subdirectory. Example: base /ws, child /ws/app/web goes to /ws/app, then
   * /ws, which matches.
   */
  private boolean isSubdirectory(File base, File child) {
    File parent = child;
    while(parent!=null)
      if(parent.equals(base)) return true;
      else parent = parent.getParentFile();
    return false;
  }

  /**
   * With base /ws/app and child /ws/app/web the result is "web", or "web/" when the child is an
   * existing directory because File.toURI then appends a slash; base equal to child gives "".
   */
  private String relativize(File base, File child) {
    return base.toURI().relativize(child.toURI()).toString();
  }

  public void setLogger(Logger log) {
    this.log = log;
  }

  public Configuration build() {
    return build(new ConfigurationImpl());
  }

  /**
   * rebel-remote.xml is parsed first, so its errors surface before rebel.xml is opened; the given
   * conf is filled in place and returned.
   */
  public Configuration build(Configuration conf) {
    parseRebelRemote(conf);
    parseRebelXml(conf);
    return conf;
  }

  protected boolean pathExists(String path) {
    return true;
  }

  /**
   * Any failure here, including a null stream, a missing id element or bad hex, becomes a
   * ConfigurationError carrying only the exception's text, not the exception as its cause.
   */
  protected void parseRebelRemote(Configuration conf) {
  	log.debug("Parsing "+rebelRemoteXml.getPath());
    InputStream in = null;
    try {
      in = rebelRemoteXml.getInputStream();
      if (in==null) throw new FileNotFoundException("rebel-remote.xml not found");
  
      XMLElement xml = XmlUtil.parse(in);
      XMLElement idNode = XmlUtil.getChildElement(xml, "id");
      if (idNode == null) {
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      }
  
      conf.setRemoteId(idNode.getContent());
      
      XMLElement publicKeyNode = XmlUtil.getChildElement(xml, "publicKey");
      if (publicKeyNode != null) {
        // The public key is optional; its hex text is turned into bytes by IoUtil.fromHex.
        conf.setPublicKey(IoUtil.fromHex(publicKeyNode.getContent()));
      }
    }
    catch (Exception e) {
      throw new ConfigurationError("Error parsing rebel-remote.xml: " + e);
    }
    finally {
      IoUtil.closeStream(in);
    }
  }

  /**
   * Only IOException and XMLParseException are wrapped here, with the cause kept; a
   * ConfigurationError thrown while parsing passes through unchanged.
   */
  protected void parseRebelXml(Configuration conf) {
  	log.debug("Parsing "+rebelXml.getPath());
    InputStream in = null;
    try {
      in = rebelXml.getInputStream();
      parseRebelXml(in, conf);
    }
    catch (IOException e) {
      throw new ConfigurationError("Failed to open rebel.xml", e);
    }
    catch (XMLParseException e) {
      throw new ConfigurationError("Failed to parse rebel.xml", e);
    }
    finally {
      IoUtil.closeStream(in);
    }
  }

  /**
   * The root element must be application; classpath and web are optional, and a war element fails
   * the build even though classpath and web paths were already stored in conf.
   */
  private void parseRebelXml(InputStream in, Configuration conf) throws IOException {
    XMLElement xml = XmlUtil.parse(in);
    if (!"application".equals(xml.getName())) {
      throw new ConfigurationError("Invalid rebel.xml");
    }

    XMLElement cp = XmlUtil.getChildElement(xml, "classpath");
    if (cp != null) {
      conf.setClassPaths(readClasspath(cp));
    }

    XMLElement webNode = XmlUtil.getChildElement(xml, "web");
    if (webNode!= null) {
      conf.setWebPaths(readWeb(webNode));
    }

    XMLElement war = XmlUtil.getChildElement(xml, "war");
    if (war != null) {
      throw new ConfigurationError("War is not supported by JRebel Remoting");
    }
  }

  /**
   * Dir entries that resolve to null are skipped; any dirset, jar or jarset child fails the whole
   * call even after the dirs were collected.
   */
  private List<Dir> readClasspath(XMLElement el) throws IOException {
    List<Dir> classpath = new ArrayList<Dir>();
    
    XMLElement[] dirs;

    dirs = XmlUtil.getChildElements(el, "dir");
    for (int i=0; i<dirs.length; i++) {
      Dir dir = readDirEntry(dirs[i]);
      if (dir != null) {
        classpath.add(dir);
      }
    }

    dirs = XmlUtil.getChildElements(el, "dirset");
    if (dirs.length > 0) {
      throw new ConfigurationError("Dirset is not supported by JRebel Remoting");
    }

    dirs = XmlUtil.getChildElements(el, "jar");
    if (dirs.length > 0) {
      throw new ConfigurationError("Jar is not supported by JRebel Remoting");
    }

    dirs = XmlUtil.getChildElements(el, "jarset");
    if (dirs.length > 0) {
      throw new ConfigurationError("Jarset is not supported by JRebel Remoting");
    }

    return classpath;
  }

  /**
   * Each target gets a trailing slash, so "/app" becomes "/app/"; a link whose dirs were all
   * dropped is left out of the result.
   */
  private List<Link> readWeb(XMLElement webNode) throws IOException {
    List<Link> webPath = new ArrayList<Link>();
    
    XMLElement[] links = XmlUtil.getChildElements(webNode, "link");
    for (int i=0; i<links.length; i++) {
      Link web = new Link();
      web.target = XmlUtil.getAttribute(links[i], "target");
      if (!web.target.endsWith("/")) web.target+="/";

      XMLElement[] linkDirs = XmlUtil.getChildElements(links[i], "dir");
      for (int j=0; j<linkDirs.length; j++) {
        Dir dir = readDirEntry(linkDirs[j]);
        if (dir != null) {
          web.dirs.add(dir);
        }
      }

      if (web.dirs.size() > 0) {
        webPath.add(web);
      }
    }

    return webPath;
  }

  /**
   * Backslashes become slashes first, then the name is handled in one of three ways: the workspace
   * variable, any other ${...} variable, or a literal path. Each way either yields a path relative
   * to the project root or returns null to drop the entry.
   */
  private Dir readDirEntry(XMLElement dir) throws IOException {
    String pathNameOriginal = dir.getStringAttribute("name");
    String pathName = pathNameOriginal.replace('\\', '/');
    String workspacePathVar = "${rebel.workspace.path}";

    if (pathName.startsWith(workspacePathVar)) {
      if (projectOutsideWs) {
        log.warn("Project is located outside workspace. Ignoring path " + pathNameOriginal);
        return null;
      }
      else {
        log.debug("Expanding ${rebel.workspace.path} to project's workspace path");

        // Example: with workspace /ws and project /ws/app, "${rebel.workspace.path}/app/web"
        // becomes "app/web", resolves to /ws/app/web inside the project, and relativizes to "web"
        // or "web/".
        pathName = pathName.substring(workspacePathVar.length());
        if (pathName.startsWith("/")) pathName = pathName.substring(1);

        File location = new File(workspacePath, pathName).getCanonicalFile();
        if (!isSubdirectory(projectPath, location)) {
          log.warn("Warning: dir " + pathNameOriginal + " is outside the project and therefore ignored");
          return null;
        }
        else {
          pathName = relativize(projectPath, location);
        }
      }
    }
    else if (pathName.startsWith("${")) {
      // Any other variable, e.g. ${projectLoc}, is expanded to the project root
      int pos = pathName.indexOf('}', 2);
      // The closing brace is searched for from index 2, so a name such as "${abc" without one is
      // rejected.
      if (pos == -1) {
        throw new ConfigurationError("Illegal variable in " + pathNameOriginal);
      }
      log.debug("Expanding {$" + pathName.substring(2, pos)+"} to project root");
      // Example: "${projectLoc}/WEB-INF/classes" becomes "/WEB-INF/classes", then
      // "WEB-INF/classes", which is resolved against the project root.
      pathName = pathName.substring(pos + 1);
      if (pathName.startsWith("/")) pathName = pathName.substring(1);
      File location = new File(projectPath, pathName).getCanonicalFile();
      pathName = relativize(projectPath, location);
    }
    else {
      // A path with a drive letter cannot be used on a unix style filesystem, ignore it
      if (pathName.length() > 1 && pathName.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
        // Only the second character is checked, so "C:/src" is caught while "/C:/src" is not.
        log.warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: " + pathName);
        return null;
      }

      // A relative literal name is resolved by File against the process working directory, not the
      // project root, before the containment check.
      File location = new File(pathName).getCanonicalFile();
      if (!isSubdirectory(projectPath, location)) {
        // If the path is outside the project, it is ignored
        log.warn("2Warning: " + pathNameOriginal + " is outside the project (" + projectPath + ")");
        return null;
      }
      else {
        pathName = relativize(projectPath, location);
      }
    }

    // Normalizes dirPath to begin and end with "/": "WEB-INF/classes" becomes "/WEB-INF/classes/"
    // and "" becomes "/". Dir.matchPath compares prefixes against this form.
    if (!pathName.endsWith("/")) pathName += "/";
    if (!pathName.startsWith("/")) pathName = "/" + pathName;
    log.echo("Directory " + pathName + " will be used for uploading");

    // Include and exclude child elements without a name attribute are skipped; with no such
    // children the arrays are empty.
    String[] includes = collectAttributeValues(dir, "include", "name");
    String[] excludes = collectAttributeValues(dir, "exclude", "name");
    PathPattern pattern = new AntPathPattern(includes, excludes, false);

    Dir dirConf = new Dir();
    dirConf.dirPath = pathName;
    dirConf.pattern = pattern;
    return dirConf;
  }

  private String[] collectAttributeValues(XMLElement dir, String nodeName, String attributeName) {
    XMLElement[] nodes = XmlUtil.getChildElements(dir, nodeName);
    List<String> values = new ArrayList<String>();
    for (XMLElement node : nodes) {
      String include = XmlUtil.getAttribute(node, attributeName);
      if (include != null) {
        values.add(include);
      }
    }
    return values.toArray(new String[values.size()]);
  }
}
