package org.zeroturnaround.common;

import java.util.Comparator;

/**
 * Orders version texts: numeric parts by number ("1.10" after "1.9"), missing parts as 0, and a qualified
 * version ("2.0-SNAPSHOT", "2.0-RC1") before its release ("2.0").
 */
public class VersionComparator implements Comparator<String> {
  private static final VersionComparator instance = new VersionComparator();

  public static VersionComparator getInstance() {
    return instance;
  }

  public int compare(String v1, String v2) {
    String[] a = v1.split("-", 2);
    String[] b = v2.split("-", 2);
    String[] pa = a[0].split("[.+]");
    String[] pb = b[0].split("[.+]");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      int c = comparePart(i < pa.length ? pa[i] : "0", i < pb.length ? pb[i] : "0");
      if (c != 0) {
        return c;
      }
    }
    if (a.length != b.length) {
      return a.length < b.length ? 1 : -1;
    }
    return a.length == 1 ? 0 : a[1].compareToIgnoreCase(b[1]);
  }

  private static int comparePart(String x, String y) {
    if (x.matches("\\d+") && y.matches("\\d+")) {
      return Long.compare(Long.parseLong(x), Long.parseLong(y));
    }
    return x.compareToIgnoreCase(y);
  }
}
