/*
 * Fills a Configuration from two XML sources: the remote file gives a required id and an optional
 * hex public key, and the application file gives classpath dirs and web links. The constructor
 * canonicalizes the project and workspace folders and records whether the workspace is the project
 * folder or one of its ancestors. That flag and the two paths decide how readDirEntry rewrites
 * each dir name into a slash-terminated upload path. build parses the remote file first and the
 * application file second, into the same Configuration. Unsupported elements and parse or I/O
 * failures end in ConfigurationError.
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
import com.talnolio.jrebel.remoting.util.a;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class ConfigurationBuilder {

    protected final Source rebelXml;
    protected final Source rebelRemoteXml;
    protected final File workspacePath;
    protected final File projectPath;
    /**
     * True when workspacePath is neither projectPath nor an ancestor of it; dir names that start
     * with ${rebel.workspace.path} are then skipped.
     */
    protected final boolean projectOutsideWs;

    /**
     * Field initializers run before the constructor body, so the constructor's own log call goes
     * to this default even if setLogger is called later.
     */
    protected Logger log = new BaseLogger();

    /**
     * @param rebelXml            rebel.xml
     * @param rebelRemoteXml      rebel-remote.xml
     * @param projectPath         i.e. project local folder
     * @param workspacePath       i.e. workspace local folder
     */
    public ConfigurationBuilder(Source rebelXml, Source rebelRemoteXml, File projectPath, File workspacePath) {
        // A null argument fails here, before any file is touched.
        if (rebelXml == null) {
            throw new IllegalArgumentException("rebelXml is required");
        }
        if (rebelRemoteXml == null) {
            throw new IllegalArgumentException("rebelRemoteXml is required");
        }
        if (projectPath == null) {
            throw new IllegalArgumentException("projectRoot is required");
        }
        if (workspacePath == null) {
            throw new IllegalArgumentException("workspaceRoot is required");
        }
        // Canonical forms let isSubdirectory compare with equals and let URI relativize match
        // prefixes even when a path has ".." or symlinks; an I/O failure becomes an unchecked
        // exception.
        try {
            workspacePath = workspacePath.getCanonicalFile();
            projectPath = projectPath.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.rebelXml = rebelXml;
        this.rebelRemoteXml = rebelRemoteXml;
        this.workspacePath = workspacePath;
        this.projectPath = projectPath;

        // Example: workspace /ws and project /ws/app match on the ancestor walk, giving false;
        // project /other/app walks up to null, giving true.
        if (!isSubdirectory(this.workspacePath, this.projectPath)) {
            log.debug("Project is stored outside of workspace, rebel.xml must not use ${rebel.workspace.path}");
            projectOutsideWs = true;
        } else {
            projectOutsideWs = false;
        }
    }

    /**
     * Walks child and each ancestor through getParentFile and compares each with parent, so a path
     * equal to parent counts as inside it; callers pass canonical files so equals is meaningful.
     */
    private boolean isSubdirectory(final File parent, final File child) {
        File file = child;
        while (file != null) {
            if (parent.equals(file)) {
                return true;
            }
            file = file.getParentFile();
        }
        return false;
    }

    /**
     * Returns the URI path of fileToRelativize relative to path; for an existing directory, toURI
     * adds a trailing slash, so the result may or may not end in "/". Example: /ws/app and
     * /ws/app/target/classes give "target/classes/".
     */
    private String relativize(final File path, final File fileToRelativize) {
        final URI relativeURI = path.toURI().relativize(fileToRelativize.toURI());
        return relativeURI.getPath();
    }

    public void setLogger(Logger logger) {
        log = logger;
    }

    public Configuration build() {
        return build(new ConfigurationImpl());
    }

    /**
     * Remote values are written before the application file is read, so a failure in the second
     * step leaves the configuration partly filled.
     */
    public Configuration build(Configuration configuration) {
        parseRebelRemote(configuration);
        parseRebelXml(configuration);
        return configuration;
    }

    /**
     * Every failure here, including a null stream turned into FileNotFoundException and a missing
     * id element, is rethrown as ConfigurationError carrying only the exception's text, not the
     * cause.
     */
    protected void parseRebelRemote(Configuration configuration) {
        log.debug("Parsing " + rebelRemoteXml.getPath());
        InputStream is = null;
        try {
            is = rebelRemoteXml.getInputStream();
            if (is == null) {
                throw new FileNotFoundException("rebel-remote.xml not found");
            }
            XMLElement xml = a.a(is);
            XMLElement nrid = a.e(xml, "id");
            if (nrid == null) {
                throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
            }
            configuration.setRemoteId(nrid.getContent());
            XMLElement pk = a.e(xml, "publicKey");
            if (pk != null) {
                // The publicKey element is optional; when present, its content is decoded from hex
                // into bytes.
                byte[] publicKey = IoUtil.fromHex(pk.getContent());
                configuration.setPublicKey(publicKey);
            }
        } catch (Exception e) {
            throw new ConfigurationError("Error parsing rebel-remote.xml: " + e);
        } finally {
            IoUtil.closeStream(is);
        }
    }

    /**
     * IOException and XMLParseException are wrapped with their cause; a ConfigurationError raised
     * inside passes through unchanged, and the stream is closed in every case.
     */
    protected void parseRebelXml(Configuration configuration) {
        log.debug("Parsing " + rebelXml.getPath());
        InputStream is = null;
        try {
            is = rebelXml.getInputStream();
            parseRebelXml(is, configuration);
        } catch (IOException ie) {
            throw new ConfigurationError("Failed to open rebel.xml", ie);
        } catch (XMLParseException e) {
            throw new ConfigurationError("Failed to parse rebel.xml", e);
        } finally {
            IoUtil.closeStream(is);
        }
    }

    private void parseRebelXml(InputStream is, Configuration configuration) throws IOException {
        XMLElement xml = a.a(is);
        // The root element must be named application, or nothing is read.
        if (!"application".equals(xml.getName())) {
            throw new ConfigurationError("Invalid rebel.xml");
        }
        // A missing classpath or web element leaves that part of the configuration unchanged.
        XMLElement classpath = a.e(xml, "classpath");
        if (classpath != null) {
            List<Dir> classPaths = readClasspath(classpath);
            configuration.setClassPaths(classPaths);
        }
        XMLElement web = a.e(xml, "web");
        if (web != null) {
            List<Link> webPaths = readWeb(web);
            configuration.setWebPaths(webPaths);
        }
        // The war check runs after classpath and web paths have already been stored.
        XMLElement war = a.e(xml, "war");
        if (war != null) {
            throw new ConfigurationError("War is not supported by JRebel Remoting");
        }
    }

    /**
     * Dir entries that readDirEntry skips come back as null and are dropped; a single dirset, jar
     * or jarset rejects the whole classpath even when its dirs were valid.
     */
    private List<Dir> readClasspath(XMLElement classpath) throws IOException {
        List<Dir> entries = new ArrayList<Dir>();
        // dirs
        XMLElement[] dirs = a.g(classpath, "dir");
        for (int d = 0; d < dirs.length; d++) {
            Dir entry = readDirEntry(dirs[d]); // classpath/dir[i]
            if (entry != null) {
                entries.add(entry);
            }
        }
        // dirsets
        XMLElement[] dirsets = a.g(classpath, "dirset");
        if (dirsets.length > 0) {
            throw new ConfigurationError("Dirset is not supported by JRebel Remoting");
        }
        // jars
        XMLElement[] jars = a.g(classpath, "jar");
        if (jars.length > 0) {
            throw new ConfigurationError("Jar is not supported by JRebel Remoting");
        }
        // jarsets
        XMLElement[] jarsets = a.g(classpath, "jarset");
        if (jarsets.length > 0) {
            throw new ConfigurationError("Jarset is not supported by JRebel Remoting");
        }
        return entries;
    }

    /**
     * Each link target gets a trailing slash, for example "/app" becomes "/app/"; a link whose
     * dirs were all skipped is left out.
     */
    private List<Link> readWeb(XMLElement web) throws IOException {
        List<Link> links = new ArrayList<Link>();
        XMLElement[] linkElements = a.g(web, "link");
        for (int i = 0; i < linkElements.length; i++) {
            Link l = new Link();
            l.target = a.b(linkElements[i], "target");
            if (!l.target.endsWith("/")) {
                l.target = l.target + "/";
            }

            XMLElement[] dirElements = a.g(linkElements[i], "dir");
            for (int d = 0; d < dirElements.length; d++) {
                Dir entry = readDirEntry(dirElements[d]); // link/dir[i]
                if (entry != null) {
                    l.dirs.add(entry);
                }
            }
            if (l.dirs.size() > 0) {
                links.add(l);
            }
        }
        return links;
    }

    /**
     * Three cases: a workspace-variable prefix, any other ${...} prefix taken as the project root,
     * or a plain path. Null means the entry is skipped, and a non-null result is a
     * slash-terminated path.
     */
    private Dir readDirEntry(XMLElement e) throws IOException {
        String dirName = e.getStringAttribute("name");

        // convert windows path to unix path (windows accept
        // c:/dir/file.java)
        String originalPath = dirName;
        // Example: "C:\work\classes" becomes "C:/work/classes"; originalPath keeps the unconverted
        // text for messages and for paths kept as written.
        dirName = dirName.replace('\\', '/');

        String dirPath;
        boolean makeAbsolute = true;
        // Checked before the generic ${ branch so the workspace variable is not treated as the
        // project root.
        if (dirName.startsWith("${rebel.workspace.path}")) {//workspace local root
            if (projectOutsideWs) {
                log.warn("Project is located outside workspace. Ignoring path " + originalPath);
                return null;
            }

            log.debug("Expanding ${rebel.workspace.path} to project's workspace path");
            // Example: workspace /ws, project /ws/app,
            // "${rebel.workspace.path}/app/target/classes" resolves to /ws/app/target/classes,
            // relativizes to "target/classes/" and ends as "/target/classes/".
            String suffix = dirName.substring("${rebel.workspace.path}".length());
            if (suffix.startsWith("/")) {
                suffix = suffix.substring(1);
            }

            File name = new File(workspacePath, suffix).getCanonicalFile();
            // Folders inside the workspace but outside the project are skipped.
            if (isSubdirectory(projectPath, name)) {
                String relativeDirPath = relativize(projectPath, name);
                dirPath = relativeDirPath;
            } else {
                log.warn("Warning: dir " + originalPath + " is outside the project and therefore ignored");
                return null;
            }

        } else if (dirName.startsWith("${")) {//project local root
            // check format
            int sz = dirName.indexOf('}', 2);
            if (sz == -1) {
                throw new ConfigurationError("Illegal variable in " + originalPath);
            }
            log.debug("Expanding {$" + dirName.substring(2, sz) + "} to project root");

            String suffix = dirName.substring(sz + 1);
            if (suffix.startsWith("/")) {
                suffix = suffix.substring(1);
            }
            File name = new File(projectPath, suffix).getCanonicalFile();

            // If the name resolves to the project folder itself, the result is empty, and the two
            // slash steps below turn it into "/".
            String relativeDirPath = relativize(projectPath, name);
            dirPath = relativeDirPath;
        } else {//absolute path
            // A drive-letter name such as "C:/work" is skipped when the project path is Unix
            // style, such as "/home/u/app".
            if (dirName.length() > 1 && dirName.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
                log.warn("Your filesystem seems to use unix style filenames, "
                        + "but rebel.xml contains the following path: " + dirName);
                return null;
            }
            // A relative name here resolves against the process working directory, not the
            // project.
            File name = new File(dirName).getCanonicalFile();
            if (isSubdirectory(projectPath, name)) {
                String relativeDirPath = relativize(projectPath, name);
                dirPath = relativeDirPath;
            } else {
                // A path outside the project is kept as originally written, backslashes included,
                // and makeAbsolute is cleared so no leading slash is added.
                log.warn("Warning: " + originalPath + " is outside the project (" + projectPath + ")");
                dirPath = originalPath;
                makeAbsolute = false;
            }
        }
        // Both relativize branches may or may not give a trailing slash, so it is added here.
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }

        if (makeAbsolute && !dirPath.startsWith("/")) {
            dirPath = "/" + dirPath;
        }
        log.echo("Directory " + dirPath + " will be used for uploading");

        // includes
        String[] includes = collectAttributeValues(e, "include", "name");
        // excludes
        String[] excludes = collectAttributeValues(e, "exclude", "name");

        AntPathPattern dirPattern = new AntPathPattern(includes, excludes, false);

        Dir d = new Dir();
        d.dirPath = dirPath;
        d.pattern = dirPattern;

        return d;
    }

    private String[] collectAttributeValues(XMLElement dirEntry, String subEntry, String attr) {
        XMLElement[] ins = a.g(dirEntry, subEntry);
        List<String> lst = new ArrayList<String>();
        for (XMLElement i : ins) {
            String v = a.b(i, attr);
            if (v != null) {
                lst.add(v);
            }
        }
        return lst.toArray(new String[lst.size()]);
    }

    /**
     * Returns true for every argument; subclasses may override it.
     */
    protected boolean pathExists(String dirPath) {
        return true;
    }
}
