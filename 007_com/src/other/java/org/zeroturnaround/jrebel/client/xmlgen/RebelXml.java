/*
 * Builds the text of an XML configuration file that maps a project's class and web directories to
 * its workspace. Callers create a RebelXml for a host Product, fill it with Dir entries for the
 * classpath and Link entries for web paths, and can optionally set a module id. Calling build then
 * writes the header, each non-empty section and the closing tag, using tab indentation. Dir,
 * Include and Exclude turn backslashes into forward slashes, and every name or target is
 * XML-escaped when written. The schema version in the header, and whether the module id is
 * written, depend on whether the client settings report the INTELLIJ product.
 */
package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.text.StringEscapeUtils;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelXml {

  /**
   * Read once, at class initialization, from the adapter's client settings, so later changes to
   * the product are not seen; it selects SCHEMA_VERSION and allows the id element.
   */
  private static final boolean isIntelliJ = org.zeroturnaround.jrebel.client.spi.Product.INTELLIJ.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());

  private static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  private static final String SCHEMA_VERSION = isIntelliJ ? "2_3" : "2_1";
  private static final String SCHEMA_LOCATION = "http://update.talnolio.com/jrebel/rebel-" + SCHEMA_VERSION + ".xsd";
  /**
   * Formatted in build, where the product's generatedBy string fills the single %s.
   */
  private static final String APPLICATION_BEGIN_TAG_FORMAT = "\n<!--" +
      "\n  This is the JRebel configuration file. It maps the running application to your IDE workspace, enabling JRebel reloading for this project." +
      "\n  Refer to https://manuals.jrebel.com/jrebel/standalone/config.html for more information." +
      "\n-->"+
      "\n<application generated-by=\"%s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.talnolio.com\" xsi:schemaLocation=\"http://www.talnolio.com "
      + SCHEMA_LOCATION + "\">";

  private static final String APPLICATION_END_TAG = "</application>";

  private final Product product;
  private String moduleID;
  private ClassPath classPath = new ClassPath();
  private Web web = new Web();

  /**
   * Product, used for XML header.
   */
  public enum Product {

    /**
     * Each generatedBy string becomes the generated-by attribute of the application element; this
     * enum has no STANDALONE constant, unlike the client Product.
     */
    ECLIPSE("eclipse"), INTELLIJ("intellij"), NETBEANS("netbeans"), JDEVELOPER("jdeveloper"), VSCODE("vscode");

    private final String generatedBy;

    Product(String generatedBy) {
      this.generatedBy = generatedBy;
    }
  }


  public RebelXml(@NotNull Product product) {
    this.product = product;
  }

  public void setModuleID(String moduleID) {
    this.moduleID = moduleID;
  }

  public void addToClassPath(@NotNull Dir dir) {
    classPath.add(dir);
  }

  public void addToWeb(@NotNull Link link) {
    web.add(link);
  }

  /**
   * Wraps a single directory in a new Link; calling it twice with the same target adds two
   * separate link elements, because links are not merged.
   */
  public void addToWeb(@NotNull String linkTarget, @NotNull Dir dir) {
    Link link = new Link(linkTarget);
    link.add(dir);
    web.add(link);
  }

  /**
   * Output shape: the XML declaration, the comment and the application tags sit at depth 0,
   * sections at one tab and their children deeper, every line ends in a newline, and each written
   * section is followed by a blank line. Example: one classpath Dir "out" gives the classpath open
   * tag, then the dir open and close tags at two tabs, then the classpath close tag.
   */
  public String build() {
    StringBuilder sb = new StringBuilder();
    append(sb, 0, XML_TAG);
    append(sb, 0, String.format(APPLICATION_BEGIN_TAG_FORMAT, product.generatedBy));
    sb.append('\n');

    //  Allow module id appearance in XML in IntelliJ only
    if (isIntelliJ && moduleID != null) {
      append(sb, 1, ModuleID.BEGIN_TAG + StringEscapeUtils.escapeXml10(moduleID) + ModuleID.END_TAG);
      sb.append('\n');
    }

    //  Print <classpath>
    if (!classPath.isEmpty()) {
      append(sb, 1, ClassPath.BEGIN_TAG);
      appendDirs(sb, 2, classPath.getDirs());
      append(sb, 1, ClassPath.END_TAG);
      sb.append('\n');
    }

    //  Print <web>
    if (!web.isEmpty()) {
      append(sb, 1, Web.BEGIN_TAG);
      for (Link link : web.getLinks()) {
        append(sb, 2, String.format(Link.BEGIN_TAG_FORMAT, StringEscapeUtils.escapeXml10(link.target)));
        appendDirs(sb, 3, link.getDirs());
        append(sb, 2, Link.END_TAG);
      }
      append(sb, 1, Web.END_TAG);
      sb.append('\n');
    }

    append(sb, 0, APPLICATION_END_TAG);
    return sb.toString();
  }

  /**
   * Each Dir becomes a dir element holding its includes first and then its excludes, one tab
   * deeper than the dir tags.
   */
  private void appendDirs(StringBuilder sb, int intentationOffset, List<Dir> dirList) {
    for (Dir dir : dirList) {
      append(sb, intentationOffset, String.format(Dir.BEGIN_TAG_FORMAT, StringEscapeUtils.escapeXml10(dir.name)));
      for (Include include : dir.getIncludes()) {
        append(sb, intentationOffset + 1, String.format(Include.TAG_FORMAT, StringEscapeUtils.escapeXml10(include.name)));
      }
      for (Exclude exclude : dir.getExcludes()) {
        append(sb, intentationOffset + 1, String.format(Exclude.TAG_FORMAT, StringEscapeUtils.escapeXml10(exclude.name)));
      }
      append(sb, intentationOffset, Dir.END_TAG);
    }
  }

  /**
   * Indents with tabCount tab characters and always ends the line; a tabCount of zero adds no
   * indent.
   */
  private void append(StringBuilder sb, int tabCount, String string) {
    sb.append(StringUtils.repeat('\t', tabCount)).append(string).append('\n');
  }

  private static class ModuleID {

    private static final String BEGIN_TAG = "<id>";
    private static final String END_TAG = "</id>";

  }

  /**
   * Shared ordered list for ClassPath and Link; getDirs returns the live list rather than a copy,
   * so build sees entries in insertion order.
   */
  private static abstract class DirContainer {

    private final List<Dir> dirs = new ArrayList<Dir>();

    public void add(@NotNull Dir dir) {
      dirs.add(dir);
    }

    @NotNull
    List<Dir> getDirs() {
      return dirs;
    }

    boolean isEmpty() {
      return getDirs().isEmpty();
    }

  }

  public static class ClassPath extends DirContainer {

    private static final String BEGIN_TAG = "<classpath>";
    private static final String END_TAG = "</classpath>";

  }

  public static class Web {

    private static final String BEGIN_TAG = "<web>";
    private static final String END_TAG = "</web>";

    private final List<Link> links = new ArrayList<Link>();

    public void add(Link link) {
      links.add(link);
    }


    /**
     * Get copy of sorted links list.
     */
    @NotNull
    public List<Link> getLinks() {
      List<Link> result = new ArrayList<Link>(links);
      // String.compareTo orders by UTF-16 code units, so the target "/Z" sorts before "/a"; the
      // stored list keeps its insertion order.
      Collections.sort(result, (link1, link2) -> link1.target.compareTo(link2.target));
      return result;
    }

    /**
     * Counts as empty when there are no links or no link has a directory, so the web element is
     * written only if some link holds a dir.
     */
    private boolean isEmpty() {
      if (links.isEmpty()) {
        return true;
      }
      for (Link link : links) {
        if (!link.isEmpty()) {
          return false;
        }
      }
      return true;
    }
  }

  public static class Link extends DirContainer {

    private static final String BEGIN_TAG_FORMAT = "<link target=\"%s\">";
    private static final String END_TAG = "</link>";

    private final String target;

    public Link(@NotNull String target) {
      this.target = target;
    }

  }

  public static class Dir {

    private static final String BEGIN_TAG_FORMAT = "<dir name=\"%s\">";
    private static final String END_TAG = "</dir>";
    private final String name;
    private final List<Include> includes = new ArrayList<Include>();
    private final List<Exclude> excludes = new ArrayList<Exclude>();

    public Dir(@NotNull String name) {
      // Backslashes become forward slashes; for example, "C:\out\classes" is stored as
      // "C:/out/classes".
      this.name = name.replace('\\', '/');
    }

    /**
     * A null include or exclude is skipped, so this constructor adds at most one of each.
     */
    public Dir(@NotNull String path, @Nullable String include, @Nullable String exclude) {
      this(path);
      if (include != null) {
        add(new Include(include));
      }
      if (exclude != null) {
        add(new Exclude(exclude));
      }
    }

    public final void add(@NotNull Include include) {
      includes.add(include);
    }

    public final void add(@NotNull Exclude exclude) {
      excludes.add(exclude);
    }

    @NotNull
    private List<Include> getIncludes() {
      return includes;
    }

    @NotNull
    private List<Exclude> getExcludes() {
      return excludes;
    }

  }

  public static class Include {

    /**
     * Written as a self-closing tag inside its dir, ahead of any exclude tags.
     */
    private static final String TAG_FORMAT = "<include name=\"%s\"/>";
    private final String name;

    public Include(@NotNull String name) {
      this.name = name.replace('\\', '/');
    }

  }

  public static class Exclude {

    /**
     * Written as a self-closing tag inside its dir, after all include tags.
     */
    private static final String TAG_FORMAT = "<exclude name=\"%s\"/>";
    private final String name;

    public Exclude(@NotNull String name) {
      this.name = name.replace('\\', '/');
    }

  }

}
