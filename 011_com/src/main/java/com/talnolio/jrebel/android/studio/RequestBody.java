package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * HTTP request body made of a content type, an optional length and a writer. Factories build
 * bodies from a string, a byte array or a file.
 */
public abstract class RequestBody {
  /** Returns the Content-Type header for this body. */
  public abstract MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code out} in a call to {@link #writeTo},
   * or -1 if that count is unknown.
   */
  public long contentLength() throws IOException {
    return -1;
  }

  /** Writes the content of this request to {@code out}. */
  public abstract void writeTo(BufferedSink sink) throws IOException;

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(MediaType mediaType, String content) {
    Charset charset = Util.UTF_8;
    // A null media type keeps UTF-8 and is passed on as null.
    if (mediaType != null) {
      charset = mediaType.charset();
      if (charset == null) {
        // no charset given: fall back to UTF-8 and declare it in the media type
        charset = Util.UTF_8;
        // For example, "text/plain" becomes "text/plain; charset=utf-8".
        mediaType = MediaType.parse(mediaType + "; charset=utf-8");
      }
    }
    // A null content string throws NullPointerException here.
    byte[] bytes = content.getBytes(charset);
    return create(mediaType, bytes);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(final MediaType mediaType, final byte[] content) {
    // Only the array is null-checked. The media type may be null.
    if (content == null) throw new NullPointerException("content == null");
    
    return new RequestBody() {
      
      @Override public MediaType contentType() {
        return mediaType;
      }
      @Override
      public long contentLength() {
        // The array is captured as given, so later changes to it alter what is sent.
        return content.length;
      }
      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content);
      }
    };
  }

  /** Returns a new request body that transmits the content of {@code file}. */
  public static RequestBody create(final MediaType mediaType, final File file) {
    if (file == null) throw new NullPointerException("content == null");

    return new RequestBody() {
      @Override public MediaType contentType() {
        return mediaType;
      }

      @Override public long contentLength() {
        // Read on each call. A missing file reports 0, and a changing file may not match the bytes
        // written.
        return file.length();
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        BufferedSource source = null;
        try {
          source = Okio.source(file);
          sink.writeAll(source);
        } finally {
          // The file source is closed even if writing fails. The sink is left open for the caller.
          Util.closeQuietly(source);
        }
      }
    };
  }
}
