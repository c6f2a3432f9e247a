package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets the client reads and writes with. */
public interface JavaConstants {

  Charset UTF_8 = StandardCharsets.UTF_8;

  Charset US_ASCII = StandardCharsets.US_ASCII;
}
