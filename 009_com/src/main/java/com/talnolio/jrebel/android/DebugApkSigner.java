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
    Path signedApk = apkPath.resolveSibling(apkPath.getFileName() + ".signed");
    try (InputStream apkBytes = new BufferedInputStream(Files.newInputStream(apkPath));
        OutputStream output = new BufferedOutputStream(Files.newOutputStream(signedApk))) {
      SigningJarWriter signer = new SigningJarWriter(output, signingKey.privateKey, signingKey.certificate);
      signer.copyFrom(apkBytes);
      if (signer.manifest != null) {
        signer.jarOutput.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
        signer.manifest.write(signer.jarOutput);
        try {
          Signature.getInstance("SHA1with" + signer.key.getAlgorithm()).initSign(signer.key);
          signer.jarOutput.putNextEntry(new JarEntry("META-INF/CERT.SF"));
          ByteArrayOutputStream signatureFile = new ByteArrayOutputStream();
          signer.writeSignatureFile(signatureFile);
          byte[] signedData = signatureFile.toByteArray();
          signer.jarOutput.write(signedData);
          signer.jarOutput.putNextEntry(new JarEntry("META-INF/CERT." + signer.key.getAlgorithm()));

          // signature block holding the signed data and the certificate
          ByteArrayContent content = new ByteArrayContent(signedData);
          X509Certificate certificate = signer.certificate;
          PrivateKey key = signer.key;
          ArrayList<X509Certificate> certificates = new ArrayList<>();
          certificates.add(certificate);
          CertificateCollection certStore = new CertificateCollection(certificates);
          SignedDataBuilder generator = new SignedDataBuilder();
          SignatureSigner contentSigner = new ContentSignerFactory("SHA1with" + key.getAlgorithm()).build(key);
          SignerInfoBuilder signerInfoBuilder = new SignerInfoBuilder(new DigestProvider(new DigestProviderBuilder()));
          SignerInfoSettings settings = signerInfoBuilder.settings;
          settings.directSignature = true;
          CertificateHolder certHolder = new JavaCertificateHolder(certificate);
          SignerIdentity signerId = new SignerIdentity(new IssuerAndSerial(certHolder.certificateStructure));
          SignerEntryGenerator signerInfo;
          if (settings.directSignature) {
            signerInfo = new SignerEntryGenerator(signerId, contentSigner, settings.digestProvider,
                settings.algorithmFinder, true);
          } else if (settings.signedAttributes != null) {
            if (settings.signedAttributes == null) {
              settings.signedAttributes = new DefaultSignedAttributes();
            }
            signerInfo = new SignerEntryGenerator(signerId, contentSigner, settings.digestProvider,
                settings.algorithmFinder, settings.signedAttributes, null);
          } else {
            signerInfo = new SignerEntryGenerator(signerId, contentSigner, settings.digestProvider,
                settings.algorithmFinder);
          }
          generator.addSigner(signerInfo);
          generator.addCertificates(certStore);
          SignedDataResult signedResult = generator.generate(content);
          Asn1Reader asn1 = new Asn1Reader(signedResult.contentInfo.getEncoded());
          DerWriter der = new DerWriter(signer.jarOutput);
          der.writeObject((Asn1Value) asn1.readObject());
          der.out.flush();
          der.out.close();
          asn1.close();
        } catch (Exception e) {
          throw new SigningFailedException(e);
        }
      }
      signer.jarOutput.close();
      signer.jarOutput = null;
    }
    Files.move(signedApk, apkPath, StandardCopyOption.REPLACE_EXISTING);
    log.debug("Signing finished.");
  }

}
