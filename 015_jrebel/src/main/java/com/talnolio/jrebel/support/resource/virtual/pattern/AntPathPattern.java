/*
 * Decides whether a resource path is selected by include and exclude lists, where an entry is
 * handled either as an exact path or, when the matcher reports it as a pattern, through that
 * matcher. The constructor normalizes entries once (backslashes to slashes, lowercase when
 * case-insensitive) and sorts them into four arrays. match and matchStart apply the same
 * normalization to the queried path and test excludes before includes, so an exclusion always
 * wins. When nothing decides, the result falls back to matchDefault.
 */
package com.talnolio.jrebel.support.resource.virtual.pattern;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class AntPathPattern implements PathPattern {

  /**
   * Null arrays are treated as empty. With no entries at all, the shared NopPathPattern instance
   * is returned; otherwise the instance is case-sensitive.
   */
  public static PathPattern newInstance(String[] includes, String[] excludes) {
    if (includes == null) {
      includes = new String[0];
    }
    if (excludes == null) {
      excludes = new String[0];
    }
    
    if (includes.length==0 && excludes.length==0) {
      return NopPathPattern.INSTANCE;
    }
    
    return new AntPathPattern(includes, excludes, true);
  }
  
  private final PathMatcher matcher = new AntPathMatcher();
  private final String[] includeSingles;
  private final String[] includePatterns;
  private final String[] excludeSingles;
  private final String[] excludePatterns;
  private final boolean matchDefault;
  private final boolean caseSensitive;
  private final String descriptor;
  
  @Override
  public int hashCode() {
    // Uses only the array lengths, so two instances that equals accepts always hash alike.
    return includePatterns.length + includePatterns.length + excludePatterns.length + excludePatterns.length;  
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (this == o) {
      return true;
    } else if (o instanceof AntPathPattern) {
      AntPathPattern that = (AntPathPattern)o;
      return this.matchDefault == that.matchDefault
          && this.caseSensitive == that.caseSensitive
          && equalsArrayValues(this.includeSingles, that.includeSingles)
          && equalsArrayValues(this.excludeSingles, that.excludeSingles)
          && equalsArrayValues(this.includePatterns, that.includePatterns)
          && equalsArrayValues(this.excludePatterns, that.excludePatterns);
    } else {
      return false;
    }
  }

  /**
   * Compares the arrays as unordered collections: the lengths must match and every element of a
   * must occur in b. The arrays are built from sets and hold no duplicates, so this amounts to set
   * equality.
   */
  private static boolean equalsArrayValues(Object[] a, Object[] b) {
    if (a==null && b==null) {
      return true;
    } else if (a != null && b != null ) {
      if (a.length != b.length) {
        return false;
      }
      for (Object o : a) {
        boolean found = false;
        for (Object o2 : b) {
          if (o.equals(o2)) {
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }
  
  public AntPathPattern(String[] includes, String[] excludes, boolean caseSensitive) {
    // the root path is always included
    Set<String> singles = new LinkedHashSet<String>();
    // The empty string is what a leading "/" reduces to, so "/" or "" always matches unless an
    // exclude hits it.
    singles.add("");
    Set<String> patterns = new LinkedHashSet<String>();
    
    for (String include : includes) {
      String i = useSlashes(include);
      if (!caseSensitive)
        i = i.toLowerCase();
      if (matcher.isPattern(i)) {
        patterns.add(i);
      } else {
        singles.add(i);
      }
    }
    
    Set<String> eSingles = new LinkedHashSet<String>();
    Set<String> ePatterns = new LinkedHashSet<String>();
    for (String exclude : excludes) {
      String e = useSlashes(exclude);
      if (!caseSensitive)
        e = e.toLowerCase();
      
      if (matcher.isPattern(e)) {
        ePatterns.add(e);
      } else {
        eSingles.add(e);
      }
    }
    
    this.includeSingles = singles.toArray(new String[singles.size()]);
    this.includePatterns = patterns.toArray(new String[patterns.size()]);
    this.excludeSingles = eSingles.toArray(new String[eSingles.size()]);
    this.excludePatterns = ePatterns.toArray(new String[ePatterns.size()]);
    // The count of raw includes is used, not the sorted arrays. Any include turns off matching by
    // default, so only listed paths pass; with excludes alone, everything not excluded passes.
    this.matchDefault = (includes.length == 0);
    
    this.caseSensitive = caseSensitive;
    
    // Built from the raw, unnormalized arguments and prints " []" when both lists are empty.
    StringBuffer d = new StringBuffer();
    
    if (includes.length != 0) {
      d.append(" includes=");
      d.append(Arrays.asList(includes));
    }
    
    if (excludes.length != 0) {
      d.append(" excludes=");
      d.append(Arrays.asList(excludes));
    }
    
    if (d.length() == 0)
      d.append(" []");
    
    descriptor = d.toString();
  }
  
  @Override
  public boolean match(String path) {
    if (!caseSensitive)
      path = path.toLowerCase();
    
    // Stored entries carry no leading slash, so it is stripped here. For example, excludes {"a/b"}
    // with includes {"a/b"} makes "/a/b" become "a/b", which the exclude check rejects first.
    path = StringUtils.removeStart(path, "/");
    
    for (int i = 0; i < excludeSingles.length; ++i)
      if (excludeSingles[i].equals(path)) 
        return false;

    for (int i = 0; i < excludePatterns.length; ++i)
      if (matcher.match(excludePatterns[i], path)) 
        return false;

    for (int i = 0; i < includeSingles.length; ++i)
      if (includeSingles[i].equals(path)) 
        return true;
    
    for (int i = 0; i < includePatterns.length; ++i)
      if (matcher.match(includePatterns[i], path)) 
        return true;
    
    return this.matchDefault;
  }
  
  @Override
  public boolean matchStart(String path) {
    if (!caseSensitive)
      path = path.toLowerCase();

    path = StringUtils.removeStart(path, "/");

    for (int i = 0; i < excludeSingles.length; ++i)
      if (excludeSingles[i].equals(path)) 
        return false;

    for (int i = 0; i < excludePatterns.length; ++i)
      if (matcher.matchStart(excludePatterns[i], path)) 
        return false;

    // This is a prefix test in reverse: it asks whether the queried path could lead toward an
    // included path. For example, with single "a/b", path "a" returns true because
    // "a/b".startsWith("a"). Exclude singles, by contrast, need an exact match.
    for (int i = 0; i < includeSingles.length; ++i)
      if (includeSingles[i].startsWith(path)) 
        return true;

    for (int i = 0; i < includePatterns.length; ++i)
      if (matcher.matchStart(includePatterns[i], path)) 
        return true;

    return this.matchDefault;
  }

  @Override
  public boolean match(String path, boolean fullMatch) {
    return fullMatch ? match(path) : matchStart(path);
  }

  @Override
  public String toString() {
    return descriptor;
  }

  /**
   * Lets Windows-style separators in configured entries compare equal to slash-separated paths.
   */
  private static String useSlashes(String path) {
    return path.replace('\\', '/');
  }
  
}
