/*
 * A class loader over a zip given as a stream. Every entry's bytes are buffered in memory at
 * construction, keyed by entry name. The class, stream and URL lookups all read that map. The URLs
 * are synthetic, and their handler serves bytes from the same map. A shared counter gives each
 * instance a distinct id inside its URLs.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

class ZipClassLoader extends ClassLoader {

  private static int counter = 0;
  /**
   * This is synchronized because loaders may be built on several threads. The post-increment makes
   * the first id "0".
   */
  private static synchronized int nextCounter() {
    return counter++;
  }

  private final String id;
  /**
   * Keys are exact entry names, such as "a/b/C.class". A later duplicate name replaces the earlier
   * bytes.
   */
  private final Map entries = new LinkedHashMap();

  public ZipClassLoader(InputStream in) {
    this.id = String.valueOf(nextCounter());
    // The whole stream is consumed here, and the loader never reads it again.
    ZipUtil.iterate(in, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        entries.put(zipEntry.getName(), IOUtils.toByteArray(in));
      }
    });
  }
  

  public Class findClass(String name) throws ClassNotFoundException {
    // For example, "a.b.C" is looked up as "a/b/C.class".
    byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
    if (bytes == null) throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }

  public URL findResource(String name) {
    byte[] bytes = findResourceBytes(name);
    if (bytes == null) return null;
    return makeURL(name);
  }

  public InputStream findResourceAsStream(String name) {
    byte[] bytes = findResourceBytes(name);
    return (bytes == null) ? null : new ByteArrayInputStream(bytes);
  }
  
  private byte[] findResourceBytes(String name) {
    return (byte[]) entries.get(name);
  }

  private URL makeURL(final String name) {
    try {
      // For loader 3, this gives "zipcl:3/META-INF/MANIFEST.MF". Supplying a handler lets URL
      // accept the otherwise unknown protocol.
      return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          return new URLConnection(u) {
            public void connect() throws IOException {
            }
            
            public InputStream getInputStream() throws IOException {
              return findResourceAsStream(name);
            }
            
            public int getContentLength() {
              byte[] bytes = findResourceBytes(name);
              // -1 means the length is unknown, as URLConnection defines it.
              return (bytes == null) ? -1 : bytes.length;
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      // The checked exception is wrapped, since findResource cannot declare it.
      throw new RuntimeException(e);
    }
  }
}
