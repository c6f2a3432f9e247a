/*
 * Stand-in for the JRebel agent's rebel.xml reader: the <classpath><dir name=".."> and
 * <web><link target=".."><dir name=".."> entries, with their <include name=".."/> and
 * <exclude name=".."/> Ant-style patterns.
 */
package org.zeroturnaround.javarebel.standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;

public class RebelXml implements RebelXmlIntegration {

  public String getRebelResourceName() {
    return "rebel.xml";
  }

  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    try (InputStream in = rebelXml.openStream()) {
      return sources(in, "classpath");
    } catch (Exception e) {
      throw new IllegalArgumentException("Can't read " + rebelXml, e);
    }
  }

  public RebelSource[] getRebelClassPathSources(File archive) {
    return sources(archive, "classpath", "rebel.xml");
  }

  public RebelSource[] getRebelWebSources(File archive) {
    RebelSource[] result = sources(archive, "web", "rebel.xml");
    return result.length > 0 ? result : sources(archive, "web", "WEB-INF/classes/rebel.xml");
  }

  private RebelSource[] sources(File archive, String section, String name) {
    try {
      if (archive.isDirectory()) {
        File xml = new File(archive, name);
        return xml.isFile() ? getSources(xml.toURI().toURL(), section) : new RebelSource[0];
      }
      if (archive.isFile()) {
        try (ZipFile zip = new ZipFile(archive)) {
          if (zip.getEntry(name) != null) {
            return sources(zip.getInputStream(zip.getEntry(name)), section);
          }
        }
      }
      return new RebelSource[0];
    } catch (Exception e) {
      throw new IllegalArgumentException("Can't read " + name + " of " + archive, e);
    }
  }

  private RebelSource[] getSources(URL xml, String section) throws Exception {
    try (InputStream in = xml.openStream()) {
      return sources(in, section);
    }
  }

  private static RebelSource[] sources(InputStream in, String section) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    List<RebelSource> result = new ArrayList<RebelSource>();
    NodeList sections = root.getElementsByTagName(section);
    for (int i = 0; i < sections.getLength(); i++) {
      NodeList dirs = ((Element) sections.item(i)).getElementsByTagName("dir");
      for (int j = 0; j < dirs.getLength(); j++) {
        Element dir = (Element) dirs.item(j);
        result.add(new Source(new File(dir.getAttribute("name")), patterns(dir, "include"), patterns(dir, "exclude")));
      }
    }
    return result.toArray(new RebelSource[0]);
  }

  private static List<Pattern> patterns(Element dir, String tag) {
    List<Pattern> result = new ArrayList<Pattern>();
    NodeList list = dir.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) {
      String glob = ((Element) list.item(i)).getAttribute("name");
      StringBuilder regex = new StringBuilder();
      for (int k = 0; k < glob.length(); k++) {
        char c = glob.charAt(k);
        if (glob.startsWith("**/", k)) {
          regex.append("(.*/)?");
          k += 2;
        } else if (glob.startsWith("**", k)) {
          regex.append(".*");
          k++;
        } else if (c == '*' || c == '?') {
          regex.append(c == '*' ? "[^/]*" : "[^/]");
        } else {
          regex.append(Pattern.quote(String.valueOf(c)));
        }
      }
      result.add(Pattern.compile(regex.toString()));
    }
    return result;
  }

  private static class Source implements RebelSource {
    private final File dir;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    Source(File dir, List<Pattern> includes, List<Pattern> excludes) {
      this.dir = dir;
      this.includes = includes;
      this.excludes = excludes;
    }

    public File getDir() {
      return dir;
    }

    public boolean hasPatterns() {
      return !includes.isEmpty() || !excludes.isEmpty();
    }

    public boolean acceptPath(String p) {
      return (includes.isEmpty() || matches(includes, p)) && !matches(excludes, p);
    }

    private static boolean matches(List<Pattern> patterns, String p) {
      for (Pattern pattern : patterns) {
        if (pattern.matcher(p).matches()) return true;
      }
      return false;
    }

    public String toString() {
      return dir.toString();
    }
  }
}
