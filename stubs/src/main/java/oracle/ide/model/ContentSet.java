package oracle.ide.model;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.net.URLPath;

/** Stand-in for JDeveloper's ContentSet: the directories of one kind of project content (no nested sets here). */
public class ContentSet {
  private final URLPath urlPath;

  public ContentSet(File... dirs) {
    List<URL> urls = new ArrayList<URL>();
    try {
      for (File d : dirs) urls.add(d.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
    urlPath = new URLPath(urls);
  }

  public URLPath getURLPath() {
    return urlPath;
  }

  public int countContentSets() {
    return 0;
  }

  public ContentSet getContentSet(int index) {
    throw new IndexOutOfBoundsException("No nested content set " + index);
  }
}
