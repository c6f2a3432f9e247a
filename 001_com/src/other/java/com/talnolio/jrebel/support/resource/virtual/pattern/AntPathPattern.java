/*
 * Decides whether a resource path is selected by sets of include and exclude entries. The
 * constructor normalizes each entry, turning backslashes into slashes and lowercasing when
 * matching is case-insensitive, then splits entries into literals compared with equals and
 * wildcard entries handed to an AntPathMatcher. match tests a full path and matchStart tests a
 * path prefix. In both, exclusions are checked before inclusions, and a path hitting neither falls
 * back to matchDefault. All fields are final and set once in the constructor.
 */
package com.talnolio.jrebel.support.resource.virtual.pattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public final class AntPathPattern implements PathPattern
{
  @Override
  public int hashCode()
  {
    // Only array lengths feed the hash. This stays consistent with equals, because equal instances
    // must have equal pattern-array lengths.
    return includePatterns.length + includePatterns.length + excludePatterns.length + excludePatterns.length;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (this == obj)
    {
      return true;
    }
    if (obj instanceof AntPathPattern)
    {
      AntPathPattern other = (AntPathPattern)obj;
      return matchDefault == other.matchDefault
        && caseSensitive == other.caseSensitive
        && equalsArrayValues(includeSingles, other.includeSingles)
        && equalsArrayValues(excludeSingles, other.excludeSingles)
        && equalsArrayValues(includePatterns, other.includePatterns)
        && equalsArrayValues(excludePatterns, other.excludePatterns);
    }
    else
    {
      return false;
    }
  }

  /**
   * Order-insensitive comparison: each element of a must occur in b, and the lengths must match.
   * The arrays come from LinkedHashSets and so hold no duplicates, which makes this a set
   * comparison.
   */
  private static boolean equalsArrayValues(Object[] a, Object[] b)
  {
    if (a == null && b == null)
    {
      return true;
    }
    else if (a == null || b == null)
    {
      return false;
    }
    else if (a.length != b.length)
    {
      return false;
    }
    else
    {
      for (Object A : a)
      {
        boolean found = false;
        for (Object B : b)
        {
          if (A.equals(B))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          return false;
        }
      }
      return true;
    }
  }

  private final String[] includeSingles;
  private final String[] includePatterns;
  private final String[] excludeSingles;
  private final String[] excludePatterns;
  private final boolean matchDefault;

  private final PathMatcher matcher = new AntPathMatcher();
  private final boolean caseSensitive;
  private final String descriptor;

  /**
   * The includes and excludes arrays must not be null, and neither may any entry in them.
   */
  public AntPathPattern(String[] includes, String[] excludes, boolean caseSensitive)
  {
    Collection<String> tmpIncludeSingles = new LinkedHashSet<String>();
    tmpIncludeSingles.add(""); /* matches root by default */
    Collection<String> tmpIncludePatterns = new LinkedHashSet<String>();
    // LinkedHashSet drops duplicates after normalization. For example, "A\\b" and "a/b" collapse
    // to one entry when case-insensitive.
    for (String include : includes)
    {
      String canonical = useSlashes(include);
      if (!caseSensitive)
      {
        canonical = canonical.toLowerCase();
      }
      if (matcher.isPattern(canonical))
      {
        tmpIncludePatterns.add(canonical);
      }
      else
      {
        tmpIncludeSingles.add(canonical);
      }
    }
    Collection<String> tmpExcludeSingles = new LinkedHashSet<String>();
    Collection<String> tmpExcludePatterns = new LinkedHashSet<String>();
    for (String exclude : excludes)
    {
      String canonical = useSlashes(exclude);
      if (!caseSensitive)
      {
        canonical = canonical.toLowerCase();
      }
      if (matcher.isPattern(canonical))
      {
        tmpExcludePatterns.add(canonical);
      }
      else
      {
        tmpExcludeSingles.add(canonical);
      }
    }
    this.includeSingles = tmpIncludeSingles.toArray(new String[tmpIncludeSingles.size()]);
    this.includePatterns = tmpIncludePatterns.toArray(new String[tmpIncludePatterns.size()]);
    this.excludeSingles = tmpExcludeSingles.toArray(new String[tmpExcludeSingles.size()]);
    this.excludePatterns = tmpExcludePatterns.toArray(new String[tmpExcludePatterns.size()]);

    this.matchDefault = includes.length == 0;

    this.caseSensitive = caseSensitive;

    // Build the descriptor
    StringBuilder desc = new StringBuilder();
    // Uses the raw arguments, not the normalized entries, so toString shows what the caller
    // passed.
    if (includes.length != 0)
    {
      desc.append(" includes=").append(Arrays.asList(includes));
    }
    if (excludes.length != 0)
    {
      desc.append(" excludes=").append(Arrays.asList(excludes));
    }
    if (desc.length() == 0)
    {
      desc.append(" []");
    }
    this.descriptor = desc.toString();
  }

  public boolean match(String path)
  {
    // The path gets the same case folding as the stored entries; without it, case-insensitive
    // lookups would miss.
    if (!caseSensitive)
    {
      path = path.toLowerCase();
    }
    path = StringUtils.removeStart(path, "/");

    // Exclusions are checked first, so a path both included and excluded is rejected.
    for (String exclude : excludeSingles)
    {
      if (exclude.equals(path))
      {
        return false;
      }
    }
    for (String exclude : excludePatterns)
    {
      if (matcher.match(exclude, path))
      {
        return false;
      }
    }
    for (String include : includeSingles)
    {
      if (include.equals(path))
      {
        return true;
      }
    }
    for (String include : includePatterns)
    {
      if (matcher.match(include, path))
      {
        return true;
      }
    }

    return matchDefault;
  }

  /**
   * Answers whether the path could still lead to a selected entry, for example a directory that
   * contains one.
   */
  public boolean matchStart(String path)
  {
    if (!caseSensitive)
    {
      path = path.toLowerCase();
    }
    path = StringUtils.removeStart(path, "/");

    for (String exclude : excludeSingles)
    {
      if (exclude.equals(path))
      {
        return false;
      }
    }
    for (String exclude : excludePatterns)
    {
      if (matcher.matchStart(exclude, path))
      {
        return false;
      }
    }
    for (String include : includeSingles)
    {
      // Prefix test on literal includes. For example, include "web/app.js" with path "web" returns
      // true. A path of "" matches any literal include, including the root entry.
      if (include.startsWith(path))
      {
        return true;
      }
    }
    for (String include : includePatterns)
    {
      if (matcher.matchStart(include, path))
      {
        return true;
      }
    }

    return matchDefault;
  }

  /**
   * fullMatch true means the whole path is tested; false means the prefix test of matchStart.
   */
  public boolean match(String path, boolean fullMatch)
  {
    return fullMatch ? match(path) : matchStart(path);
  }

  public String toString()
  {
    return descriptor;
  }

  private static String useSlashes(String path)
  {
    return path.replace('\\', '/');
  }
}
