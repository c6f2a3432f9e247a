/*
 * Provides thin helpers over a nanoxml element tree: parsing from a UTF-8 stream or a string,
 * reading trimmed attributes and bodies, finding children by name, and adding text children. Blank
 * values become null through trimToNull, so callers only test for null. The require methods turn
 * that null into an IllegalStateException.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.zeroturnaround.jrebel.client.constants.JavaConstants;

public class XmlUtil {

  public static XMLElement parse(InputStream in) throws XMLParseException, IOException {
    XMLElement xml = new XMLElement();
    // Decodes as UTF-8 regardless of the platform default; the stream is not closed here.
    xml.parseFromReader(new InputStreamReader(in, JavaConstants.UTF_8));
    return xml;
  }

  public static XMLElement parse(String xmlText) throws XMLParseException {
    XMLElement xml = new XMLElement();
    xml.parseString(xmlText);
    return xml;
  }

  public static String getBody(XMLElement e) {
    return trimToNull(e.getContent());
  }

  public static String getElementBody(XMLElement e, String name) {
    XMLElement child = getChildElement(e, name);
    return child != null ? getBody(child) : null;
  }

  public static String getAttribute(XMLElement e, String name) {
    return trimToNull(e.getStringAttribute(name));
  }

  public static String requireAttribute(XMLElement e, String name) {
    String answer = getAttribute(e, name);
    if (answer == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return answer;
  }

  /**
   * Falls back to the element body when the attribute is missing or blank. The error names only
   * the attribute even when both were empty.
   */
  public static String requireAttributeOrBody(XMLElement e, String name) {
    String answer = getAttribute(e, name);
    if (answer == null) {
      answer = getBody(e);
    }
    if (answer == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return answer;
  }

  /**
   * Returns the first direct child whose name matches, or null. Only one level is searched, and a
   * null name throws on equals.
   */
  public static XMLElement getChildElement(XMLElement e, String name) {
    for (XMLElement child : (Vector<XMLElement>)e.getChildren()) {
      if (name.equals(child.getName())) {
        return child;
      }
    }
    return null;
  }

  /**
   * Gives the same result as getElementBody: the trimmed body of the first matching child, or
   * null.
   */
  public static String getChildElementContent(XMLElement e, String name) {
    XMLElement child = getChildElement(e, name);
    return child != null ? getBody(child) : null;
  }
    
  /**
  * Gets all children.
  * 
  * @param e XML element to scan.
  * @return array of all children.
  * @noinspection UnusedDeclaration
  */
  public static XMLElement[] getChildElements(XMLElement e) {
    Collection<XMLElement> children = e.getChildren();
    return children.toArray(new XMLElement[children.size()]);
  }

  /**
   * Collects every direct child with that name in document order; no match gives an empty array
   * rather than null.
   */
  public static XMLElement[] getChildElements(XMLElement e, String name) {
    List<XMLElement> answer = new ArrayList<XMLElement>();
    for (XMLElement child : (Vector<XMLElement>)e.getChildren()) {
      if (name.equals(child.getName())) {
        answer.add(child);
      }
    }
    return answer.toArray(new XMLElement[answer.size()]);
  }

  /**
   * For example, "  x " gives "x", "   " gives null, and null stays null.
   */
  public static String trimToNull(String str) {
    if (str != null) {
      str = str.trim();
      if (str.length() == 0) {
        str = null;
      }
    }
    return str;
  }

  /**
   * A null content leaves the child's content unset. The child is appended to xml and also
   * returned.
   */
  public static XMLElement addChild(XMLElement xml, String name, String content) {
    XMLElement e = new XMLElement();
    e.setName(name);
    if (content != null) {
      e.setContent(content);
    }
    xml.addChild(e);
    return e;
  }
}
