/*
 * Parses XML from strings or files into DOM documents and serializes documents back to files,
 * streams or strings through a JAXP Transformer. String parsing is namespace-unaware and resolves
 * every external entity to empty content, while file parsing is namespace-aware and takes an
 * optional resolver. Failures are handled in three ways: loadXml logs and returns null, newDoc
 * returns null, and the file and writing methods wrap checked exceptions in RuntimeException. The
 * overloads without a Transformer all use a fresh default transformer.
 */
package org.zeroturnaround.common.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class XmlUtil
{
  /**
   * Logger obtained from the client adapter when the class is initialized; loadXml uses it to
   * report parse failures.
   */
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(XmlUtil.class);

  /**
   * Lenient variant: any parser, SAX or IO failure is logged and turned into a null result, so
   * callers must check for null.
   */
  @Nullable
  public static Document loadXml(String xmlString) {
    try {
      return loadXmlWithErrors(xmlString);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      log.error(e);
    }
    return null;
  }

  @NotNull
  public static Document loadXmlWithErrors(String xmlString) throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    df.setNamespaceAware(false);
    DocumentBuilder dc = df.newDocumentBuilder();
    // External entities are resolved to empty content
    dc.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    // The string is read through a StringReader, so no byte encoding detection takes part in
    // parsing.
    return dc.parse(new InputSource(new StringReader(xmlString)));
  }

  /**
   * Builds an empty in-memory document; returns null instead of throwing if the parser cannot be
   * configured.
   */
  public static Document newDoc(){
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(false);
      DocumentBuilder dc = df.newDocumentBuilder();
      return dc.newDocument();
    } catch (ParserConfigurationException e) {
      return null;
    }
  }

	/**
	 * Any failure, checked or unchecked, is rethrown as a RuntimeException with the cause
	 * attached. A null resolver leaves the builder's default entity handling in place.
	 */
	public static Document loadXmlFile(File xmlFile, EntityResolver resolver) {
		try	{
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setNamespaceAware(true);
			DocumentBuilder dc = df.newDocumentBuilder();
			if (resolver != null) {
				dc.setEntityResolver(resolver);
			}
			return parseDocument(xmlFile, dc);
		} catch (Exception e) {
			throw new RuntimeException("Xml file loading failed!", e);
		}
	}

	/**
	 * Parses the given file. If parsing fails with a MalformedURLException, parsing is
	 * retried once without the entity resolver.
	 */
	private static Document parseDocument(File xmlFile, DocumentBuilder dc) throws SAXException, IOException {
		try {
			// The resolver cleared in the retry is set on this local builder only, so it does not
			// affect later calls to loadXmlFile.
			return dc.parse(xmlFile);
		} catch(MalformedURLException e) {
			dc.setEntityResolver(null);
			return dc.parse(xmlFile);
		}
	}

	public static Document loadXmlFile(File xmlFile) {
		return loadXmlFile(xmlFile, null);
	}

	public static void writeXmlFile(Document document, File outputFile, Transformer transformer) {
		try {
			transformer.transform(new DOMSource(document), new StreamResult(outputFile));
		} catch (TransformerException e) {
			throw new RuntimeException("XML transformation exception!", e);
		}
	}

	/**
	 * The transformer writes bytes first; they are then decoded back to text with the document's
	 * own input encoding.
	 */
	public static String writeXmlToString(Document document, Transformer transformer) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return getEncodedString(document, out);
		} catch (TransformerException e) {
			throw new RuntimeException("XML transformation exception!", e);
		}
	}

	private static String getEncodedString(Document document, ByteArrayOutputStream out) {
		// For a document built in memory, such as one from newDoc, the input encoding is null, so
		// the platform default charset is used.
		String encoding = document.getInputEncoding();
		try {
			return encoding != null ? out.toString(encoding) : out.toString();
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	public static void writeXml(Document document, OutputStream stream, Transformer transformer) {
		try {
			transformer.transform(new DOMSource(document), new StreamResult(stream));
		} catch (TransformerException e) {
			throw new RuntimeException("XML transformation exception!", e);
		}
	}

	public static String writeXmlToString(Document document) {
		return writeXmlToString(document, getDefaultTransformer());
	}

	public static void writeXmlFile(Document document, File outputFile) {
		writeXmlFile(document, outputFile, getDefaultTransformer());
	}

	/**
	 * A new transformer is created on every call; with no stylesheet it copies the source to the
	 * result unchanged.
	 */
	public static Transformer getDefaultTransformer() {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			return factory.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException("Exception when initializing XML transformer!", e);
		}
	}

  public static void debugNodes(List<Node> nodes) {
    for (Node node : nodes) {
      debugNode(node);
    }
  }

  public static void debugNode(Node node) {
    NamedNodeMap attrs = node.getAttributes();
    // Attributes are appended as space-separated name="value" pairs, e.g. one attribute id with
    // value a gives [ id="a"].
    StringBuilder sb = new StringBuilder("[");
    for (int i=0, attrsLength = attrs.getLength(); i < attrsLength; i++) {
      sb.append(" ");
      Node attr = attrs.item(i);
      sb.append(attr.getNodeName())
        .append("=\"")
        .append(attr.getNodeValue())
        .append("\"");
    }
    sb.append("]");
    debug(" -- node [NAME=" + node.getNodeName() + " ; TEXT-CONTENT=" + node.getTextContent() + " ; ATTRS=" + sb.toString() + "]");
  }

  // Debug output is disabled
  private static void debug(String msg) {
  }
}
