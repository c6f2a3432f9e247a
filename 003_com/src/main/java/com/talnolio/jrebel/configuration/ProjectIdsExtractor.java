/*
 * Collects the ${...} placeholders used in path attributes of an XML configuration document, and
 * derives project ids from the ones carrying the rebel.projectpath. prefix. The constructor parses
 * the content at once, walks a fixed set of element paths under the root, and feeds each matching
 * attribute value through the placeholder pattern into one shared set. Both getters read that set
 * afterwards. getVariables hands out the set itself, so callers see the stored state and can
 * change it.
 */
package com.talnolio.jrebel.configuration;

import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nanoxml.XMLElement;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

public class ProjectIdsExtractor {

    public static final String REBEL_PROJECTPATH_PREFIX = "rebel.projectpath.";
    private static final String XML_ELEMENT_WAR = "war";
    private static final String XML_ATTRIBUTE_WAR_FILE = "file";
    private static final String XML_ATTRIBUTE_WAR_DIR = "dir";
    private static final String XML_ELEMENT_CLASSPATH = "classpath";
    private static final String XML_ELEMENT_DIR = "dir";
    private static final String XML_ELEMENT_JAR = "jar";
    private static final String XML_ELEMENT_JARSET = "jarset";
    private static final String XML_ELEMENT_DIRSET = "dirset";
    private static final String XML_ELEMENT_WEB = "web";
    private static final String XML_ELEMENT_WEB_LINK = "link";
    private static final String XML_ATTRIBUTE_NAME = "name";
    private static final String XML_ATTRIBUTE_BASEDIR = "dir";
    /**
     * Captures the text between ${ and the first } after it. An input of ${} yields an empty
     * variable name, and an unclosed ${ matches nothing.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * Filled only while the constructor runs. Repeated placeholders collapse into one entry.
     */
    private final Set<String> variables = new HashSet<String>();

    private final String content;

    public ProjectIdsExtractor(String content) {
        this.content = content;
        parse();
    }

    public Set<String> getVariables() {
        return variables;
    }

    /**
     * Keeps only the variables that start with the prefix and strips the prefix, so
     * rebel.projectpath.core becomes core. A variable equal to the bare prefix gives an empty id.
     * A fresh set is built on each call.
     */
    public Set<String> getProjectIds() {
        Set<String> set = new HashSet<String>(variables.size());
        for (String s : variables) {
            if (s.startsWith(REBEL_PROJECTPATH_PREFIX)) {
                set.add(s.substring(REBEL_PROJECTPATH_PREFIX.length()));
            }
        }
        return set;
    }

    private void parse() {
        XMLElement element = XmlUtil.parse(content);

        // Each call names one element path from the root and the attribute to read on its last
        // element. The classpath/dir and classpath/jar paths use name, and classpath/dirset and
        // classpath/jarset use dir. The war element is read for both dir and file, and
        // web/link/dir and web/link/jar use name.
        extractVarsFromTags(element, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIR));
        extractVarsFromTags(element, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JAR));
        extractVarsFromTags(element, XML_ATTRIBUTE_BASEDIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIRSET));
        extractVarsFromTags(element, XML_ATTRIBUTE_BASEDIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JARSET));
        extractVarsFromTags(element, XML_ATTRIBUTE_WAR_DIR, Collections.singletonList(XML_ELEMENT_WAR));
        extractVarsFromTags(element, XML_ATTRIBUTE_WAR_FILE, Collections.singletonList(XML_ELEMENT_WAR));
        extractVarsFromTags(element, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_DIR));
        extractVarsFromTags(element, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_JAR));
    }

    // Walks down the given tag path and collects variables from the attribute of the last tag
    private void extractVarsFromTags(XMLElement element, String attr, List<String> tags) {
        if (element == null) {
            return;
        }
        if (tags.isEmpty()) {
            extractVarsFromAttribute(element, attr);
        } else {
            // Recurses once per matching child with the first tag removed, so every branch
            // matching the whole path is visited. A level with no matching child ends that branch.
            XMLElement[] childElements = XmlUtil.getChildElements(element, tags.get(0));
            for (XMLElement child : childElements) {
                extractVarsFromTags(child, attr, tags.subList(1, tags.size()));
            }
        }
    }

    private void extractVarsFromAttribute(XMLElement element, String attr) {
        if (element != null) {
            addVariables(XmlUtil.getAttribute(element, attr));
        }
    }

    private void addVariables(String s) {
        // A missing or blank attribute value adds nothing.
        if (StringUtils.isBlank(s)) {
            return;
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(s);
        // find(i) resets the matcher and searches from position i, and i then moves to the end of
        // the match. For "${a}/lib/${b}" this adds a and then b.
        for (int i = 0; matcher.find(i); i = matcher.end()) {
            String variable = matcher.group(1);
            variables.add(variable);
        }
    }
}
