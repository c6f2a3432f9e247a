package oracle.ide.model;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import oracle.javatools.buffer.TextBuffer;

/** Stand-in for JDeveloper's TextNode: a text document, edited through its buffer and saved to its file. */
public class TextNode extends Node {
  private final TextBuffer buffer = new TextBuffer();
  private String encoding = "UTF-8";

  public void setSaveEncoding(String encoding) {
    this.encoding = encoding;
  }

  public TextBuffer acquireTextBuffer() {
    return buffer;
  }

  public void save() throws IOException {
    try {
      Files.write(new File(getURL().toURI()).toPath(), buffer.getString().getBytes(Charset.forName(encoding)));
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
}
