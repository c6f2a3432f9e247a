package org.zeroturnaround.launching.support;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Run in another JVM (lib/zt-launchingsupport.jar) to print the system properties named on the command line as XML:
 * {@code <properties><property name="java.version">17</property></properties>}.
 */
public class SystemProperties {

  public static void main(String[] args) throws UnsupportedEncodingException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
    for (String name : args) {
      String value = System.getProperty(name);
      if (value != null) {
        xml.append("<property name=\"").append(escape(name)).append("\">").append(escape(value)).append("</property>\n");
      }
    }
    xml.append("</properties>");
    PrintStream out = new PrintStream(System.out, true, "UTF-8");
    out.println(xml);
  }

  private static String escape(String text) {
    StringBuilder buf = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        default:
          if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
            buf.append(' ');
          } else {
            buf.append(c);
          }
      }
    }
    return buf.toString();
  }
}
