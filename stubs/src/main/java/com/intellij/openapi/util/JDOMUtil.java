package com.intellij.openapi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Stand-in for IntelliJ IDEA's JDOMUtil. */
public class JDOMUtil {
  public static Document loadDocument(File file) throws JDOMException, IOException {
    return new SAXBuilder().build(file);
  }

  public static void writeDocument(Document document, File file, String lineSeparator) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      new XMLOutputter(Format.getPrettyFormat().setLineSeparator(lineSeparator)).output(document, out);
    }
  }
}
