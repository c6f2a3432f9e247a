/*
 * Reads a request body of exactly the length given by its content-length header. It fails if the
 * header is missing, non-numeric or negative, or if the stream ends early.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BodyReader {

  public static byte[] readBody(NanoHTTPD.IHTTPSession session) throws IOException {
    String lenStr = session.getHeaders().get("content-length");
    if (lenStr == null) {
      throw new IllegalArgumentException("Request is missing content length");
    }
    int len = Integer.parseInt(lenStr);
    if (len < 0) {
      throw new IllegalArgumentException("Request has invalid content length");
    }
    InputStream in = session.getInputStream();
    byte[] chunk = new byte[8192];
    // Initial capacity is capped at the chunk size, so a large announced length doesn't
    // preallocate a large buffer. A length of 0 skips the loop and returns an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
    int read = 0;
    while (read < len) {
      // Each read asks only for what is still missing, so bytes past the announced length stay
      // unread. For example, 20000 bytes arrive as at most 8192, 8192 and 3616.
      int count = in.read(chunk, 0, Math.min(chunk.length, len - read));
      // the stream ended before the announced length was read
      if (count < 0) {
        throw new EOFException("Request body is shorter than its content length");
      }
      out.write(chunk, 0, count);
      read += count;
    }
    return out.toByteArray();
  }

}
