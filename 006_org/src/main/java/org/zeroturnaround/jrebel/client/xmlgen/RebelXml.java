/*
 * Assembles a configuration XML document in memory. Callers create a RebelXml for a Product, add
 * Dir entries to the classpath or wrap them in Link targets for the web section, then call build
 * to render the text. The nested containers only collect entries. build walks them and writes each
 * element on its own line with tab indentation through the shared append helper, escaping dir,
 * include and exclude names as attribute values. Web links come out sorted by target, while
 * classpath dirs keep insertion order.
 */
package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Builds the content for the rebel.xml file.
 */
public class RebelXml {

  private static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  /**
   * The %s is filled with the Product's generatedBy value, so this becomes the opening application
   * element carrying the schema namespaces.
   */
  private static final String APPLICATION_BEGIN_TAG_FORMAT =
    "\n<!--\n" +
    "  This is the JRebel configuration file. It maps the running application to your IDE workspace, enabling JRebel reloading for this project.\n" +
    "  Refer to https://manuals.talnolio.com/jrebel/standalone/config.html for more information.\n" +
    "-->\n" +
    "<application generated-by=\"%s\" " +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
      "xmlns=\"http://www.talnolio.com\" " +
      "xsi:schemaLocation=\"http://www.talnolio.com " +
      "http://update.talnolio.com/jrebel/rebel-2_1.xsd\">";
  private static final String APPLICATION_END_TAG = "</application>";
  private final Product product;
  /**
   * Collected entries stay mutable until build reads them, so calling build again after further
   * adds renders those too.
   */
  private ClassPath classPath = new ClassPath();
  private Web web = new Web();


  public RebelXml(@NotNull Product product) {
    this.product = product;
  }


  public void addToClassPath(@NotNull Dir dir) {
    classPath.add(dir);
  }


  public void addToWeb(@NotNull Link link) {
    web.add(link);
  }


  /**
   * Each call creates a new Link, so calling it twice with the same target yields two separate
   * link elements rather than one merged element.
   */
  public void addToWeb(@NotNull String linkTarget, @NotNull Dir dir) {
    final Link link = new Link(linkTarget);
    link.add(dir);
    web.add(link);
  }


  /**
   * Generates the ready-to-use rebel.xml file content based on the collected configuration data.
   *
   * @return An XML string which can be dumped to a file.
   */
  public String build() {
    final StringBuilder sb = new StringBuilder();

    append(sb, 0, XML_TAG);
    append(sb, 0, String.format(APPLICATION_BEGIN_TAG_FORMAT, product.generatedBy));
    // This extra newline leaves a blank line after each top-level block, on top of the one append
    // already writes.
    sb.append('\n');

    // Empty sections are omitted entirely, so a RebelXml with nothing added yields only the
    // declaration, the comment and an empty application element.
    if (!classPath.isEmpty()) {
      append(sb, 1, ClassPath.BEGIN_TAG);
      appendDirs(sb, 2, classPath.getDirs());
      append(sb, 1, ClassPath.END_TAG);
      sb.append('\n');
    }

    // Web.isEmpty counts only links that have dirs, but once any link has a dir, every link is
    // written, including dirless ones.
    if (!web.isEmpty()) {
      append(sb, 1, Web.BEGIN_TAG);
      for (Link link : web.getLinks()) {
        append(sb, 2, String.format(Link.BEGIN_TAG_FORMAT, link.target));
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
   * Writes each dir at the given depth and its includes, then its excludes, one level deeper; for
   * example, offset 2 puts the dir at two tabs and its children at three.
   */
  private void appendDirs(final StringBuilder sb, final int intentationOffset, final List<Dir> dirList) {
    for (Dir dir : dirList) {
      append(sb, intentationOffset, String.format(Dir.BEGIN_TAG_FORMAT, escapeAttr(dir.name)));
      for (Include include : dir.getIncludes()) {
        append(sb, intentationOffset + 1, String.format(Include.TAG_FORMAT, escapeAttr(include.name)));
      }
      for (Exclude exclude : dir.getExcludes()) {
        append(sb, intentationOffset + 1, String.format(Exclude.TAG_FORMAT, escapeAttr(exclude.name)));
      }

      append(sb, intentationOffset, Dir.END_TAG);
    }
  }


  /**
   * Each call emits exactly one line: tabCount tab characters, then the text, then a newline.
   */
  private void append(final StringBuilder sb, final int tabCount, final String string) {
    sb.append(StringUtils.repeat('\t', tabCount)).append(string).append('\n');
  }


  private static String escapeAttr(final String value) {
    // The ampersand is replaced first, since otherwise the ampersands added by the later
    // replacements would be escaped again, turning "<" into "&amp;lt;". For example, a"b&c becomes
    // a&quot;b&amp;c.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&apos;");
  }


  public enum Product {

    ECLIPSE("eclipse"),
    INTELLIJ("intellij"),
    NETBEANS("netbeans"),
    JDEVELOPER("jdeveloper");

    private final String generatedBy;


    Product(String generatedBy) {
      this.generatedBy = generatedBy;
    }
  }


  private abstract static class DirContainer {

    /**
     * Shared by ClassPath and Link; getDirs hands back this list itself, so build sees the dirs in
     * insertion order.
     */
    private final List<Dir> dirs = new ArrayList<Dir>();


    public DirContainer() {
    }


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


    public ClassPath() {
      super();
    }
  }


  public static class Web {

    private static final String BEGIN_TAG = "<web>";
    private static final String END_TAG = "</web>";

    private final List<Link> links = new ArrayList<Link>();


    public Web() {
    }


    public void add(Link link) {
      links.add(link);
    }


    @NotNull
    public List<Link> getLinks() {
      // Sorts a copy by target using String natural ordering and leaves the stored order
      // untouched; for example, targets "/b" then "/" come out as "/" then "/b".
      final List<Link> result = new ArrayList<Link>(links);

      //noinspection Convert2Lambda
      Collections.sort(result, new Comparator<Link>() {
        public int compare(Link a, Link b) {
          return a.target.compareTo(b.target);
        }
      });
      return result;
    }


    /**
     * True when there are no links, or when every link has no dirs.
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
      super();
      this.target = target;
    }
  }


  public static class Dir {

    private static final String BEGIN_TAG_FORMAT = "<dir name=\"%s\">";
    private static final String END_TAG = "</dir>";

    private final String name;
    private final List<Include> includes;
    private final List<Exclude> excludes;


    public Dir(@NotNull String name) {
      this.includes = new ArrayList<Include>();
      this.excludes = new ArrayList<Exclude>();
      this.name = name;
    }


    /**
     * A null include or exclude is skipped, so the dir starts with zero or one of each.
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
     * A self-closing element whose %s build fills with the escaped name.
     */
    private static final String TAG_FORMAT = "<include name=\"%s\"/>";

    private final String name;


    public Include(@NotNull String name) {
      this.name = name;
    }
  }


  public static class Exclude {

    private static final String TAG_FORMAT = "<exclude name=\"%s\"/>";

    private final String name;


    public Exclude(@NotNull String name) {
      this.name = name;
    }
  }
}
