/*
 * Reads and writes a rebel-remote XML document holding a single id element. The id is taken
 * trimmed from the constructor argument or from the parsed id child. generateXml writes it back as
 * UTF-8 after an XML declaration.
 */
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.apache.commons.io.IOUtils;

public class RebelRemoteEditor {

  private final String id;

  public RebelRemoteEditor(String id) {
    this.id = XmlUtil.trimToNull(id);
  }

  public RebelRemoteEditor(Source source) throws IOException {
    this(source.getInputStream(), true);
  }

  /**
   * Read failures and parse failures both become RemotingException with the parse-fail code. The
   * stream is closed quietly only when closeIn is true, even when parsing fails. A missing or
   * blank id element leaves id null.
   */
  public RebelRemoteEditor(InputStream in, boolean closeIn) {
    try {
      XMLElement xml = XmlUtil.parse(in);
      id = XmlUtil.getChildElementContent(xml, "id");
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.REBEL_REMOTE_PARSE_FAIL, e);
    } catch (XMLParseException e) {
      throw new RemotingException(RemotingException.ErrorCode.REBEL_REMOTE_PARSE_FAIL, e);
    } finally {
      if (closeIn) {
        IOUtils.closeQuietly(in);
      }
    }
  }

  /**
   * Needs a non-null id. Write failures become RemotingException with the save-fail code. The
   * writer is flushed but not closed, so out stays open unless closeOut is true.
   */
  public void generateXml(OutputStream out, boolean closeOut) {
    if (id == null) {
      throw new IllegalStateException("ID is missing");
    }
    XMLElement xml = new XMLElement(new Hashtable(), true, false);
    xml.setName("rebel-remote");
    xml.setAttribute("xmlns", "http://www.vendor.example/rebel/remote");
    XmlUtil.addChild(xml, "id", id);
    try {
      OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xml.write(writer);
      writer.flush();
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.REBEL_REMOTE_SAVE_FAIL, e);
    } finally {
      if (closeOut) {
        IOUtils.closeQuietly(out);
      }
    }

  }

  public byte[] generateXml() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The in-memory stream is left open because only its bytes are read afterwards.
    generateXml(out, false);
    return out.toByteArray();
  }

  public String getId() {
    return id;
  }
}
