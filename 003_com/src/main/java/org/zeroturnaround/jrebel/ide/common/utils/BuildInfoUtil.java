package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

public class BuildInfoUtil {

  private static final String BUILD_INFO_RESOURCE = "org/zeroturnaround/jrebel/ide/common/build.time";
  /**
   * Stays null when the resource is absent, empty or unreadable, which makes the label fall back
   * to the version argument.
   */
  private static final String cachedBuildTimestamp = getBuildTimestamp();

  private BuildInfoUtil() {}

  private static String getBuildTimestamp() {
    final URL resource = BuildInfoUtil.class.getClassLoader().getResource(BUILD_INFO_RESOURCE);
    if (resource == null) {
      return null;
    }

    String buildTimestamp = null;
    InputStream in = null;
    try {
      in = resource.openStream();
      final String buildInfoContents = IOUtils.toString(in, "UTF-8");
      if (buildInfoContents != null && !"".equals(buildInfoContents)) {
        buildTimestamp = buildInfoContents;
      }
    } catch (final IOException e) {
      return buildTimestamp;
    } finally {
      IOUtils.closeQuietly(in);
    }

    return buildTimestamp;
  }

  public static String getCopyrightLabelString(final String version) {
    final String copyrightYear = cachedBuildTimestamp == null ? version : cachedBuildTimestamp;

    // Whichever value was chosen must have at least four characters, since only its first four are
    // kept as the year.
    return String.format("\u00a9 2007-%s Acme Corp.", copyrightYear.substring(0, 4));
  }
}
