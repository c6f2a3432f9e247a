/*
 * Builds, writes, detects and deletes a JDeveloper project's rebel.xml. The file sits in the first
 * Java source root found by getProjectJavaSrcUrl, which hasRebelXml, getRebelXmlUrl and
 * removeRebelXml all use. generateRebelXml first builds a DOM from the project's output directory
 * and its existing ADFM, Java and web folders, and serializes it to indented UTF-8 text. Only then
 * does it write that text into the IDE's TextNode for the file and save the node. Path problems
 * are logged to the JRebel console, which is opened, while failures that stop an operation become
 * RebelXmlGenerationException.
 */
package com.talnolio.jrebel.ide.jdev.xml;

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
import javax.xml.transform.TransformerConfigurationException;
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
 * Utility class for generating or removing rebel.xml file.
 */
@SuppressWarnings("restriction")
public class RebelXmlUtil {

    private static final JRebelConsole consoleLog = JRebelConsole.getInstance();
    private static final String REBEL_XML_FILE_NAME = "rebel.xml";
    /**
     * Every element is created in this namespace; attributes carry no namespace except
     * xsi:schemaLocation.
     */
    private static final String REBEL_XML_NS = "http://www.talnolio.com";

    /**
     * rebel.xml element names
     */
    private static final String ELEM_APPLICATION = "application";
    private static final String ELEM_CLASSPATH = "classpath";
    private static final String ELEM_WEB = "web";
    private static final String ELEM_LINK = "link";
    private static final String ELEM_DIR = "dir";
    private static final String ELEM_INCLUDE = "include";
    private static final String ELEM_EXCLUDE = "exclude";

    /**
     * rebel.xml attribute names
     */
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TARGET = "target";
    private static final String REBEL_XML_ENCODING = "UTF-8";

    /**
     * Remove rebel.xml file from the project.
     * 
     * @param project project to remove rebel.xml for
     * @throws RebelXmlGenerationException whenever the operation cannot be performed
     */
    public static void removeRebelXml(@NotNull Project project) throws RebelXmlGenerationException {
        // Returning early makes removal a no-op for a project that has no rebel.xml or no Java
        // source root at all.
        if (!hasRebelXml(project)) {
            return;
        }
        // createDirs is false so that looking up the path to delete never creates directories.
        final URL rebelXmlUrl = getRebelXmlUrl(project, false);
        // A failed delete is only logged as a warning; it is not thrown, so callers cannot tell it
        // apart from success.
        boolean deleted = URLFileSystem.delete(rebelXmlUrl);
        if (deleted) {
            consoleLog.info("Deleted rebel.xml: " + rebelXmlUrl);
            consoleLog.openConsole();
        } else {
            consoleLog.warn("Failed to delete rebel.xml: " + rebelXmlUrl);
            consoleLog.openConsole();
        }
    }

    /**
     * Generate and saves rebel.xml inside a {@link Project}.
     * 
     * @param project project to generate rebel.xml for
     * @throws RebelXmlGenerationException whenver rebel.xml generation fails.
     */
    public static void generateRebelXml(@NotNull Project project) throws RebelXmlGenerationException {
        final String rebelXmlStr;
        // Step 1 - generate the rebel.xml document.
        try {
            // Any failure while building or serializing, including parser or transformer setup
            // errors, is wrapped in one exception, and at that point nothing has been written to
            // disk.
            final Document document = generateRebelXmlDocument(project);
            rebelXmlStr = transformToString(document);
        } catch (Exception e) { //NOSONAR
            throw new RebelXmlGenerationException("Failed to generate rebel.xml", e);
        }
        // Step 2 - write it to disk.
        final URL rebelXmlUrl = getRebelXmlUrl(project, true);
        // The cast relies on the factory returning a node of the requested TextNode class for this
        // URL, whether that node is found or newly created.
        TextNode node = (TextNode) NodeFactory.findOrCreateOrFail(TextNode.class, rebelXmlUrl);
        // The save encoding is set to UTF-8 to match the encoding that transformToString declares
        // in the XML header.
        node.setSaveEncoding(REBEL_XML_ENCODING);
        // The buffer must be filled before save, or the node's previous contents would be written
        // out.
        writeRebelXml(rebelXmlStr, node);
        saveRebelXml(node, rebelXmlUrl);
        consoleLog.info("Generated rebel.xml: " + rebelXmlUrl);
        consoleLog.openConsole();
    }

    /**
     * Checks if the supplied project has rebel.xml.
     * 
     * @param project project to check for
     * @return true if rebel.xml exists, otherwise false.
     * @throws RebelXmlGenerationException whenever this check cannot be performed.
     */
    public static boolean hasRebelXml(@NotNull Project project) throws RebelXmlGenerationException {
        // A project with no Java source root reports false rather than failing, although a URL
        // that cannot be turned into a URI still throws.
        final URL projectJavaSrcUrl = getProjectJavaSrcUrl(project);
        if (projectJavaSrcUrl != null) {
            final File rebelXmlDirPath = convertURLtoFile(projectJavaSrcUrl);
            // The target URL is built the same way getRebelXmlUrl builds it, so detection and
            // deletion look at the same file.
            return URLFileSystem.exists(URLFactory.newURL(URLFactory.newDirURL(rebelXmlDirPath), REBEL_XML_FILE_NAME));
        } else {
            return false;
        }
    }

    /*
     * Infer rebel.xml location
     */
    private static URL getRebelXmlUrl(@NotNull Project project, boolean createDirs) throws RebelXmlGenerationException {
        final URL projectJavaSrcUrl = getProjectJavaSrcUrl(project);
        if (projectJavaSrcUrl == null) {
            // Generation and removal both need a Java source root, because rebel.xml is always
            // placed in the first one.
            throw new RebelXmlGenerationException("The project does not have any Java content folders");
        }
        final File rebelXmlDirPath = convertURLtoFile(projectJavaSrcUrl);
        // The source folder must already exist on disk; it is never created from scratch here.
        if (!rebelXmlDirPath.exists()) {
            throw new RebelXmlGenerationException("Java source folder does not exist: " + rebelXmlDirPath.getAbsolutePath());
        }
        final URL rebelXmlDirUrl = URLFactory.newDirURL(rebelXmlDirPath);
        if (createDirs) {
            boolean success = URLFileSystem.mkdirs(rebelXmlDirUrl);
            if (!success) {
                throw new RebelXmlGenerationException("Could not create directory for rebel.xml: " + rebelXmlDirPath.getAbsolutePath());
            }
        }
        // For a source root such as /app/src, this resolves to /app/src/rebel.xml.
        return URLFactory.newURL(rebelXmlDirUrl, REBEL_XML_FILE_NAME);
    }

    /*
     * Save the rebel.xml file
     */
    private static void saveRebelXml(TextNode node, URL rebelXmlUrl) throws RebelXmlGenerationException {
        try {
            node.save();
        } catch (Exception e) { //NOSONAR
            // Any save error is wrapped, and the message gives the file's URL path.
            throw new RebelXmlGenerationException("Failed to save rebel.xml file: " + rebelXmlUrl.getPath(), e);
        }
    }

    /*
     * Write the contents of the rebel.xml to the supplied text node.
     */
    private static void writeRebelXml(String rebelXmlStr, TextNode node) {
        final TextBuffer tb = node.acquireTextBuffer();

        try {
            // The write lock covers both the clearing and the appending, so the buffer is never
            // seen half-replaced, and the finally block releases it even if append throws.
            tb.writeLock();
            // Removing from offset 0 to the end empties the buffer, so the new text replaces the
            // old instead of being added after it.
            tb.removeToEnd(0);
            tb.append(rebelXmlStr.toCharArray());
        } finally {
            tb.writeUnlock();
        }
    }


    /*
     * Transform rebel.xml document into a formatted {@link String}
     */
    private static String transformToString(Document document) throws TransformerException, TransformerConfigurationException {
        StringWriter writer = new StringWriter();

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // Indentation is enabled so each element starts on its own line.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, REBEL_XML_ENCODING);

        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(writer);
        transformer.transform(source, result);

        // The transformer puts comments right against the tags next to them. For example, <?xml
        // ...?><!--x--><application becomes <?xml ...?>\n<!--x-->\n<application: first a newline
        // goes after each comment that is directly followed by a tag, then a newline goes before
        // every comment opening.
        return writer.toString().replace("--><", "-->\n<").replace("<!--", "\n<!--");
    }

    /*
     * Generate rebel.xml document.
     */
    private static Document generateRebelXmlDocument(@NotNull Project project) throws Exception {
        final String outputDir = getOutputDirectory(project);
        // getExistingPaths drops folders that are not on disk, so only real directories reach the
        // document.
        final List<String> webSrcDirs = getExistingPaths(getWebappSrcDirectories(project));
        final List<String> adfmSrcDirs = getExistingPaths(getAdfmSrcDirectories(project));
        final List<String> javaSrcDirs = getExistingPaths(getJavaSrcDirectories(project));
        // Decides whether web folders go under a web link or into the classpath.
        final boolean webProject = isWebProject(project);

        // prepare
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document document = docBuilder.newDocument();
        document.setXmlVersion("1.0");

        // The explanatory comment is appended before the root, so it appears above the application
        // element.
        document.appendChild(document.createComment(""
            + "\n"
            + "This is the JRebel configuration file. It maps the running application to your IDE workspace, enabling JRebel reloading for this project.\n"
            + "  Refer to https://manuals.talnolio.com/jrebel/standalone/config.html for more information.\n"));

        Element root = document.createElementNS(REBEL_XML_NS, ELEM_APPLICATION);
        root.setAttribute("generated-by", "jdeveloper");
        // The xsi prefix is bound through the XMLSchema-instance namespace URI, so the serializer
        // can declare it.
        root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", "http://update.talnolio.com/jrebel/rebel-2_1.xsd");
        document.appendChild(root);

        Element classpath = document.createElementNS(REBEL_XML_NS, ELEM_CLASSPATH);
        root.appendChild(classpath);

        // output classpath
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

        // For a non-web project the web folders become plain classpath entries; the size check
        // only skips an empty loop.
        if (!webProject && webSrcDirs.size() > 0) {
            for (String path : webSrcDirs) {
                appendDirElement(document, classpath, path);
            }
        }

        if (webProject) {
            // For a web project the web folders go under web/link with target / instead of the
            // classpath.
            appendWebElement(webSrcDirs, document, root);
        }

        return document;
    }

    private static void appendDirElementForOutputDir(Document document, Element classpath, String outputDir, List<String> adfmSrcDirs) {
        // taking care of JDeveloper specific extra build entries
        Element dir = appendDirElement(document, classpath, outputDir);

        if (adfmSrcDirs.size() > 0) {
            // include regular classes only
            Element include = document.createElementNS(REBEL_XML_NS, ELEM_INCLUDE);
            include.setAttribute(ATTR_NAME, "**/*.class");
            dir.appendChild(include);
        }
        Element exclude = document.createElementNS(REBEL_XML_NS, ELEM_EXCLUDE);
        exclude.setAttribute(ATTR_NAME, ".wlsjsps/**");
        dir.appendChild(exclude);
    }

    private static void appendWebElement(List<String> webSrcDirs, Document document, Element root) {
        // With no existing web folder, no web element is written at all and only a warning is
        // shown.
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
            consoleLog.warn("Looks like it is a web project but no web resources exist");
            consoleLog.openConsole();
        }
    }

    /**
     * Returns the new element so callers can nest include or exclude entries under it.
     */
    private static Element appendDirElement(Document document, Element parent, String dirName) {
        Element dir = document.createElementNS(REBEL_XML_NS, ELEM_DIR);
        dir.setAttribute(ATTR_NAME, dirName);
        parent.appendChild(dir);
        return dir;
    }

    /**
     * A null list gives an empty result and null entries are skipped. A URL that cannot become a
     * URI is logged and skipped, and paths missing on disk are dropped. A URI that is not a file
     * URI makes File throw IllegalArgumentException, which is not caught here and reaches the
     * catch in generateRebelXml.
     */
    private static List<String> getExistingPaths(List<URL> paths) {
        List<String> result = new ArrayList<String>();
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

    private static boolean isWebProject(@NotNull Project project) {
        // A null list means there are no deployment profiles; this is warned about and treated as
        // a web project.
        List<String> jarUrls = VersionSupport.getInstance().getDeploymentProfilesJarUrls(project);
        if (jarUrls == null) {
            consoleLog.warn("The project does not have any deployment profiles");
            consoleLog.openConsole();
            return true;
        }
        boolean war = false;
        boolean other = false;
        boolean jarUrlFound = false;
        // For example, [a.war, b.jar] sets both war and other, which gives a warning and returns
        // true. [b.jar] returns false, and an empty list returns true because no URL was found.
        for (String jarUrl : jarUrls) {
            jarUrlFound = true;
            if (jarUrl.endsWith(".war")) {
                war = true;
            } else {
                other = true;
            }
        }

        if (war && other) {
            consoleLog.warn("Project has multiple deployment profiles some of whiche package into WAR and some into something else. Different rebel.xml content might be needed for these profiles.");
            consoleLog.openConsole();
        }
        return !jarUrlFound || war;
    }

    private static List<URL> getWebappSrcDirectories(@NotNull Project project) {
        J2eeSettings j2eeSettings = J2eeSettings.getInstance(project);
        return j2eeSettings.getHtmlContentSet().getURLPath().asList();
    }

    private static List<URL> getJavaSrcDirectories(@NotNull Project project) {
        final PathsConfiguration pathConfig = PathsConfiguration.getInstance(project);
        final ContentSet javaContentSet = pathConfig.getJavaContentSet();
        // When nested content sets exist, only their paths are gathered, and the top-level set's
        // own path is not used.
        final int nestedSets = javaContentSet.countContentSets();
        if (nestedSets == 0) {
            return javaContentSet.getURLPath().asList();
        } else {
            List<URL> result = new ArrayList<URL>();
            for (int i = 0; i < nestedSets; i++) {
                result.addAll(javaContentSet.getContentSet(i).getURLPath().asList());
            }
            return result;
        }
    }

    @Nullable
    private static String readOutputDirectoryFromProject(@NotNull Project project) {
        try {
            final HashStructure properties = project.getProperties();
            if (properties == null) {
                return null;
            }
            final HashStructure hashStructure = properties.getHashStructure("oracle.jdevimpl.config.JProjectPaths");
            if (hashStructure == null) {
                return null;
            }
            final URL outputDirectory = hashStructure.getURL("outputDirectory");
            if (outputDirectory == null) {
                return null;
            }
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
            // The fallback is the base directory's string form plus the separator and classes; for
            // example, a base of /work/app gives /work/app/classes on Unix.
            outputDirectory = project.getBaseDirectory() + File.separatorChar + "classes";
        }
        return outputDirectory;
    }

    private static List<URL> getAdfmSrcDirectories(@NotNull Project project) {
        ADFMSettings adfmSettings = ADFMSettings.getInstance(project);
        // Takes every URL of the project's ADFM content set, existing or not; existence is
        // filtered later.
        return adfmSettings.getContentSet().getURLPath().asList();
    }

    private static File convertURLtoFile(URL javaSrcUrl) throws RebelXmlGenerationException {
        try {
            // A URISyntaxException is wrapped, but a URL that is not a file URI makes File throw
            // IllegalArgumentException, which is not caught here.
            return new File(javaSrcUrl.toURI());
        } catch (URISyntaxException e) {
            throw new RebelXmlGenerationException("Error while looking for rebel.xml", e);
        }
    }

    @Nullable
    private static URL getProjectJavaSrcUrl(@NotNull Project project) {
        PathsConfiguration pc = PathsConfiguration.getInstance(project);
        ContentSet javaContentSet = pc.getJavaContentSet();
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
