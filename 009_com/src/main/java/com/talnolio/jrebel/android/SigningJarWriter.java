package com.talnolio.jrebel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Writes an APK for a v1 (JAR) signature: copies its entries without the old signature and collects their SHA-1
 * digests in the manifest; the signature file holds the digests of the manifest and of its sections.
 */
public final class SigningJarWriter {
  public JarOutputStream jarOutput;
  public Manifest manifest;
  public final PrivateKey key;
  public final X509Certificate certificate;

  public SigningJarWriter(OutputStream output, PrivateKey key, X509Certificate certificate) throws IOException {
    this.jarOutput = new JarOutputStream(output);
    this.key = key;
    this.certificate = certificate;
  }

  public void copyFrom(InputStream apk) throws Exception {
    manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Created-By", "1.0 (Android SignApk)");
    ZipInputStream in = new ZipInputStream(apk);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
      String name = entry.getName();
      if (entry.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/")
          && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
        continue;
      }
      byte[] data = in.readAllBytes();
      jarOutput.putNextEntry(BundleWriter.copyOf(entry, data));
      jarOutput.write(data);
      Attributes attributes = new Attributes();
      attributes.putValue("SHA1-Digest", digest(data));
      manifest.getEntries().put(name, attributes);
    }
  }

  public void writeSignatureFile(OutputStream out) throws Exception {
    Manifest signature = new Manifest();
    signature.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
    signature.getMainAttributes().putValue("Created-By", "1.0 (Android SignApk)");
    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    manifest.write(whole);
    signature.getMainAttributes().putValue("SHA1-Digest-Manifest", digest(whole.toByteArray()));
    for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
      // the section as the manifest writes it: a manifest with only this section, less its empty main section
      Manifest section = new Manifest();
      section.getEntries().put(entry.getKey(), entry.getValue());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      section.write(bytes);
      byte[] written = bytes.toByteArray();
      Attributes attributes = new Attributes();
      attributes.putValue("SHA1-Digest", digest(new String(written, StandardCharsets.UTF_8).substring(2).getBytes(StandardCharsets.UTF_8)));
      signature.getEntries().put(entry.getKey(), attributes);
    }
    signature.write(out);
  }

  private static String digest(byte[] data) throws Exception {
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
  }
}
