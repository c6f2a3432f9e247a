package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

public class ResourceUtil {

  /**
   * @return the URLs as resources
   */
  public static Resource[] asResources(Enumeration<URL> urls) {
    List<Resource> result = new ArrayList<Resource>();
    while (urls.hasMoreElements()) {
      final URL url = urls.nextElement();
      result.add(new Resource() {
        public byte[] getBytes() {
          try {
            return IoUtil.getBytesAndClose(url.openStream());
          } catch (IOException e) {
            return null;
          }
        }

        public long lastModified() {
          try {
            return url.openConnection().getLastModified();
          } catch (IOException e) {
            return 0;
          }
        }

        public URL toURL() {
          return url;
        }
      });
    }
    return result.toArray(new Resource[0]);
  }
}
