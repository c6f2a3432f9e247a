package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

public abstract class ResourceUtils {

 /**
  * UNC path prefix for files.
  */
 private static final String FILE_UNC_PREFIX = "\\\\";

 /**
  * URL prefix for loading from a file.
  */
 private static final String FILE_URL_PREFIX = "file:";

 /**
  * URL protocol for a file in the file system: "file"
  */
 private static final String URL_PROTOCOL_FILE = "file";

 /**
  * URL protocol for a JBoss file in the file system: "vfsfile"
  */
 private static final String URL_PROTOCOL_VFSFILE = "vfsfile";

 /**
  * URL protocol for a JBoss file in the file system: "vfs"
  */
 private static final String URL_PROTOCOL_VFS = "vfs";

 /**
  * URL protocol for an entry from a jar file: "jar"
  */
 private static final String URL_PROTOCOL_JAR = "jar";

 /**
  * URL protocol for an entry from a zip file: "zip"
  */
 private static final String URL_PROTOCOL_ZIP = "zip";

 /**
  * URL protocol for a resource resolved through the servlet context: "jndi"
  */
 private static final String URL_PROTOCOL_JNDI = "jndi";

 /**
  * URL protocol for an entry from a WebSphere jar file: "wsjar"
  */
 private static final String URL_PROTOCOL_WSJAR = "wsjar";

 /**
  * URL protocol for an entry from an OC4J jar file: "code-source"
  */
 private static final String URL_PROTOCOL_CODE_SOURCE = "code-source";

 /**
  * Separator between JAR URL and file path within the JAR
  */
 private static final String JAR_URL_SEPARATOR = "!/";

 /**
  * Return whether the given resource location is a URL understood by the <code>java.net.URL</code> class.
  *
  * @param resourceLocation
  *          the location String to check
  * @return whether the location qualifies as a URL
  * @see java.net.URL
  */
 public static boolean isUrl(String resourceLocation) {
  // Any failure, including a null location or an unknown protocol, yields false.
  try {
   new URL(resourceLocation);
   return true;
  } catch(Exception ex) {
   return false;
  }
 }

 /**
  * Retrieve a File for the given resource.
  *
  * @param resourceUrl
  *          the URL of the resource
  * @param sc
  *          the servlet context
  * @return the corresponding File object, or <code>null</code> if the servlet context cannot resolve a real path
  */
 public static File getFile(URL resourceUrl, RebelServletContext sc) {
  if(resourceUrl == null) {
   throw new IllegalArgumentException("Resource URL must not be null");
  }

  String protocol = resourceUrl.getProtocol();
  if(URL_PROTOCOL_JNDI.equals(protocol)) {
   try {
    // A jndi URL's file part has the context root's file part replaced by "/", giving a
    // context-relative path for getRealPath; null means the resource has no location on disk.
    String realPath = sc.getRealPath(resourceUrl.getFile().replaceFirst(sc.getResource("/").getFile(), "/"));

    if(realPath == null) {
     return null;
    }

    return new File(realPath);
   } catch(MalformedURLException e) {
    // should never happen, just translated to unchecked
    throw new RuntimeException(e);
   }
  } else {
   return getFile(resourceUrl);
  }

 }

 /**
  * Retrieve a File for the given resource.
  *
  * @param resourceUrl
  *          the URL of the resource
  * @return the corresponding File object
  * @see #getFile(java.net.URL, String)
  */
 public static File getFile(URL resourceUrl) {
  return getFile(resourceUrl, "URL");
 }

 public static File[] getFiles(URL[] resourceUrls) {
  if(resourceUrls == null) {
   throw new IllegalArgumentException("Resource URLs must not be null");
  }

  List<File> r = new ArrayList<File>(resourceUrls.length);
  for(URL u : resourceUrls) {
   // Output keeps the input order; a null element throws IllegalArgumentException.
   r.add(getFile(u));
  }
  return r.toArray(new File[r.size()]);
 }

 /**
  * Retrieve a File for the given resource.
  *
  * @param resourceUrl
  *          the URL of the resource
  * @param description
  *          a description of the original resource that the URL was created for (for example, a class path location)
  * @return a corresponding File object
  */
 public static File getFile(URL resourceUrl, String description) {
  if(resourceUrl == null) {
   throw new IllegalArgumentException("Resource URL must not be null");
  }

  // The scheme-specific part keeps the inner URL of jar links, e.g. "jar:file:/a.jar!/x" gives
  // "file:/a.jar!/x", and comes back percent-decoded, so "%20" becomes a space.
  return normalizeUNCLocalPath(new File(getSchemeSpecificPart(resourceUrl)));
 }

 private static File normalizeUNCLocalPath(File file) {
  String path = file.getPath();

  // A UNC path naming the local machine is reduced to its share path, e.g. "\\localhost\share\x"
  // becomes "\share\x".
  if(path.startsWith(FILE_UNC_PREFIX)) {
   int hostStartPos = FILE_UNC_PREFIX.length();
   int hostEndPos = path.indexOf("\\", hostStartPos);

   String host = path.substring(hostStartPos, hostEndPos);
   if(isProbablyLocalhost(host)) {
    path = path.substring(hostEndPos);
    return new File(path);
   }
  }
  return file;
 }

 private static boolean isProbablyLocalhost(String host) {
  if("localhost".equals(host)) {
   return true;
  }
  if(host.startsWith("127.0.0.")) {
   return true;
  }
  return false;
 }

 /**
  * Extract a <i>scheme-specific</i> part from the given URL. In most cases this has the same result as
  * {@link java.net.URL#getFile()}, except for special cases like a 'jar:' value where the JDK is not consistent in it's
  * handling of the scheme-specific part.
  *
  * @param resourceUrl
  *          the URL to extract the scheme-specific part from
  */
 private static String getSchemeSpecificPart(URL resourceUrl) {
  try {
   return toURI(resourceUrl).getSchemeSpecificPart();
  } catch(URISyntaxException ex) {
   // Fallback for URLs that are not valid URIs.
   return resourceUrl.getFile();
  }
 }

 /**
  * Determine whether the given URL points to a resource in the file system, that is, has protocol "file", or
  * "vfsfile" or "vfs" pointing to an existing file.
  *
  * @param url
  *          the URL to check
  * @return whether the URL has been identified as a file system URL
  */
 public static boolean isFileURL(URL url) {
  if(url == null) {
   return false;
  }

  String protocol = url.getProtocol();
  // "file" is accepted outright, while "vfsfile" and "vfs" count only if the resolved file exists.
  return (URL_PROTOCOL_FILE.equals(protocol) || (URL_PROTOCOL_VFSFILE.equals(protocol) && getFile(url).exists()) || (URL_PROTOCOL_VFS
    .equals(protocol) && getFile(url).exists()));
 }

 /**
  * Determine whether the given URL points to a resource in a jar file, that is, has protocol "jar", "zip", "wsjar" or "code-source".
  *
  * @param url
  *          the URL to check
  * @return whether the URL has been identified as a JAR URL
  */
 public static boolean isJarURL(URL url) {
  if(url == null) {
   return false;
  }

  String protocol = url.getProtocol();
  // "code-source" counts only when its path contains the "!/" separator; the other jar protocols
  // are accepted without a check.
  return (URL_PROTOCOL_JAR.equals(protocol) || URL_PROTOCOL_ZIP.equals(protocol) || URL_PROTOCOL_WSJAR.equals(protocol) || (URL_PROTOCOL_CODE_SOURCE
    .equals(protocol) && url.getPath().indexOf(JAR_URL_SEPARATOR) != -1));
 }

 /**
  * Determine whether the given location points to an entry inside a jar file.
  *
  * @param url
  *          the location to check
  * @return whether the location contains a jar entry separator
  */
 public static boolean isNestedJarEntry(String url) {
  return url != null && url.contains(JAR_URL_SEPARATOR);
 }

 /**
  * Extract the URL for the actual jar file from the given URL (which may point to a resource in a jar file or to a jar file itself).
  *
  * @param jarUrl
  *          the original URL
  * @return the URL for the actual jar file
  */
 public static URL extractJarFileURL(URL jarUrl) {
  if(jarUrl == null) {
   throw new IllegalArgumentException("JAR URL must not be null");
  }

  String urlFile = jarUrl.getFile();
  int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
  if(separatorIndex != -1) {
   String jarFile = urlFile.substring(0, separatorIndex);
   String protocol = jarUrl.getProtocol();
   if(!jarFile.startsWith(FILE_URL_PREFIX) && (URL_PROTOCOL_ZIP.equals(protocol) || URL_PROTOCOL_CODE_SOURCE.equals(protocol))) {
    try {
     return new URL("file://" + jarFile);
    } catch(MalformedURLException e) {
     // should never happen, just translated to unchecked
     throw new RuntimeException(e);
    }
   } else {
    try {
     // For jar URLs the part before "!/" is itself a URL, e.g. "jar:file:/a.jar!/x" gives
     // "file:/a.jar".
     return new URL(jarFile);
    } catch(MalformedURLException ex) {
     // Probably no protocol in original jar URL, like "C:\myjar.jar"
     // (occurring as result of url.getFile() on a jar URL to a file on C:).
     // This usually indicates a Windows "file:" URL.
     if(!jarFile.startsWith("/")) {
      // Makes a drive path absolute, e.g. "C:/a.jar" becomes "file:/C:/a.jar".
      jarFile = "/" + jarFile;
     }
     try {
      return new URL(FILE_URL_PREFIX + jarFile);
     } catch(MalformedURLException e) {
      // should never happen, just translated to unchecked
      throw new RuntimeException(e);
     }
    }
   }
  }
  // Without a separator the URL already names the archive and is returned unchanged.
  return jarUrl;
 }

 /**
  * Extract the path of the entry within the jar file from the given URL.
  *
  * @param jarUrl
  *          the original URL
  * @return the entry path within the jar file, or <code>null</code> if the URL has no jar entry separator
  */
 public static String extractJarEntryPath(URL jarUrl) {
  if(jarUrl == null) {
   throw new IllegalArgumentException("JAR URL must not be null");
  }

  String urlFile = getSchemeSpecificPart(jarUrl);
  int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
  if(separatorIndex != -1) {
    // E.g. "jar:file:/a.jar!/com/B.class" gives "com/B.class".
    return urlFile.substring(separatorIndex + JAR_URL_SEPARATOR.length());
  }
  return null;
 }

 public static URI toURI(URL url) throws URISyntaxException {
  if(url == null) {
   throw new IllegalArgumentException("URL must not be null");
  }
  return toURI(url.toString());
 }

 /**
  * Parse the given URI String to a {@link URI}, encoding spaces as "%20".
  *
  * @param location
  *          the URI String to convert
  * @return a {@link URI}
  * @throws URISyntaxException
  *           in case of an invalid URI
  */
 public static URI toURI(String location) throws URISyntaxException {
  // Only spaces are encoded; any other illegal character still throws URISyntaxException.
  return new URI(replace(location, " ", "%20"));
 }

 
 /**
  * Replace all occurrences of a substring within a string with another string.
  * 
  * @param inString
  *          String to examine
  * @param oldPattern
  *          String to replace
  * @param newPattern
  *          String to insert
  * @return a String with the replacements
  */
 private static String replace(String inString, String oldPattern, String newPattern) {
  if(inString == null) {
   return null;
  }
  if(oldPattern == null || newPattern == null) {
   return inString;
  }

  StringBuffer sbuf = new StringBuffer();
  // output StringBuffer we'll build up
  int pos = 0; // our position in the old string
  int index = inString.indexOf(oldPattern);
  // the index of an occurrence we've found, or -1
  int patLen = oldPattern.length();
  while(index >= 0) {
   sbuf.append(inString.substring(pos, index));
   sbuf.append(newPattern);
   pos = index + patLen;
   index = inString.indexOf(oldPattern, pos);
  }
  sbuf.append(inString.substring(pos));

  // remember to append any characters to the right of a match
  return sbuf.toString();
 }

}
