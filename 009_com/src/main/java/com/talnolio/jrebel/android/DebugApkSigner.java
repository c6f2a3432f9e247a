/*
 * Signs an APK in the JAR signing scheme. Entries pass through a SigningJarWriter into a sibling
 * temporary file. Then the manifest, the signature file and a CMS signature block are appended
 * under META-INF, and the temporary file replaces the original. Key and certificate come from the
 * SigningKey given at construction. Signing errors are wrapped in SigningFailedException, and
 * checked I/O errors propagate unchecked through SneakyThrows.
 */
package com.talnolio.jrebel.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.jar.JarEntry;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugApkSigner implements ApkSigner {

  private static final Logger log = LoggerFactory.getLogger(DebugApkSigner.class);

  private final SigningKey signingKey;

  public DebugApkSigner(SigningKey signingKey) {
    this.signingKey = signingKey;
  }

  @Override
  @SneakyThrows
  public final void signApk(Path apkPath) {
    log.debug("Signing APK.");
    // The temporary output sits beside the APK, so app.apk is written as app.apk.signed and the
    // final move stays within one directory.
    Path signedApk = apkPath.resolveSibling(apkPath.getFileName() + ".signed");
    try (InputStream apkBytes = new BufferedInputStream(Files.newInputStream(apkPath));
        OutputStream output = new BufferedOutputStream(Files.newOutputStream(signedApk))) {
      SigningJarWriter signer = new SigningJarWriter(output, signingKey.privateKey, signingKey.certificate);
      signer.copyFrom(apkBytes);
      // Signature entries are added only when the writer ended up with a manifest; otherwise the
      // copy is closed without them.
      if (signer.manifest != null) {
        signer.jarOutput.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
        signer.manifest.write(signer.jarOutput);
        try {
          // Obtaining and initialising a Signature checks that SHA1with plus the key algorithm
          // exists and accepts this key before any signature entry is written.
          Signature.getInstance("SHA1with" + signer.key.getAlgorithm()).initSign(signer.key);
          signer.jarOutput.putNextEntry(new JarEntry("META-INF/CERT.SF"));
          ByteArrayOutputStream signatureFile = new ByteArrayOutputStream();
          // The signature file is buffered in memory because the same bytes are stored as CERT.SF
          // and then signed in the block that follows.
          signer.writeSignatureFile(signatureFile);
          byte[] signedData = signatureFile.toByteArray();
          signer.jarOutput.write(signedData);
          // The block takes the key algorithm as its extension, for example CERT.RSA for an RSA
          // key.
          signer.jarOutput.putNextEntry(new JarEntry("META-INF/CERT." + signer.key.getAlgorithm()));

          // signature block holding the signed data and the certificate
          CMSProcessableByteArray content = new CMSProcessableByteArray(signedData);
          X509Certificate certificate = signer.certificate;
          PrivateKey key = signer.key;
          ArrayList<X509Certificate> certificates = new ArrayList<>();
          certificates.add(certificate);
          JcaCertStore certStore = new JcaCertStore(certificates);
          CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
          ContentSigner contentSigner = new JcaContentSignerBuilder("SHA1with" + key.getAlgorithm()).build(key);
          JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
          // A direct signature carries no signed attributes, so it covers the CERT.SF bytes
          // themselves.
          signerInfoBuilder.setDirectSignature(true);
          generator.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, certificate));
          generator.addCertificates(certStore);
          // false leaves the content out of the block; it is detached, and verifiers pair it with
          // CERT.SF.
          CMSSignedData signedResult = generator.generate(content, false);
          signer.jarOutput.write(signedResult.toASN1Structure().getEncoded(ASN1Encoding.DER));
        } catch (Exception e) {
          throw new SigningFailedException(e);
        }
      }
      // The jar stream is finished and cleared here, inside the try, so the file is complete and
      // both streams are closed before the move.
      signer.jarOutput.close();
      signer.jarOutput = null;
    }
    // The original is replaced only after everything above succeeded; an earlier failure leaves
    // the original untouched and the .signed file behind.
    Files.move(signedApk, apkPath, StandardCopyOption.REPLACE_EXISTING);
    log.debug("Signing finished.");
  }

}
