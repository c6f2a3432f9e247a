package com.talnolio.jrebel.android;

import net.dongliu.apk.parser.struct.xml.Attribute;

/**
 * Receives the attributes of a start tag that an XmlVisitor is interested in.
 */
public interface AttributeHandler {
  void handleAttribute(Attribute attribute);
}
