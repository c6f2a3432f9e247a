/*
 * Builds an AuthorityKeyIdentifier extension value from an issuer certificate, a public key,
 * encoded extension bytes or an already parsed extension, and hands the resulting ASN.1 sequence
 * to the superclass constructor. The certificate and key cases compute that sequence in static
 * helpers, because work inside a constructor cannot run before the super call. For a certificate,
 * the key identifier comes from its subjectKeyIdentifier extension when it is version 3 and
 * carries one; otherwise it comes from its encoded public key. Every certificate-based value also
 * carries the certificate's issuer name and serial number.
 */
package org.zeroturnaround.bundled.org.bouncycastle.x509.extension;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.zeroturnaround.bundled.org.bouncycastle.asn1.ASN1OctetString;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.ASN1Sequence;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.Extension;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.GeneralName;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.GeneralNames;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.zeroturnaround.bundled.org.bouncycastle.asn1.x509.X509Extension;
import org.zeroturnaround.bundled.org.bouncycastle.jce.PrincipalUtil;

/**
 * PKIX RFC-2459 - AuthorityKeyIdentifier object.
 * <br/>
 * <pre>
 *       AuthorityKeyIdentifier ::= SEQUENCE {
 *         keyIdentifier             [0] IMPLICIT KeyIdentifier           OPTIONAL,
 *         authorityCertIssuer       [1] IMPLICIT GeneralNames            OPTIONAL,
 *         authorityCertSerialNumber [2] IMPLICIT CertificateSerialNumber OPTIONAL  }
 * <br/>
 *       KeyIdentifier ::= OCTET STRING
 * </pre>
 *
 */
public class AuthorityKeyIdentifierStructure
    extends AuthorityKeyIdentifier
{
    /**
     * Create an AuthorityKeyIdentifier using the passed in certificate's public
     * key, issuer and serial number.
     * 
     * @throws CertificateParsingException
     */
    public AuthorityKeyIdentifierStructure(X509Certificate certificate)
        throws CertificateParsingException
    {
        super(fromCertificate(certificate));
    }

    public AuthorityKeyIdentifierStructure(
        PublicKey       publicKey)
        throws InvalidKeyException
    {
        super(fromKey(publicKey));
    }

    /**
     * Create an AuthorityKeyIdentifier from an encoded
     * extension value.
     */
    public AuthorityKeyIdentifierStructure(
        byte[]      encodedValue)
        throws IOException
    {
        // The parsed content must be a SEQUENCE; any other structure fails the cast with a
        // ClassCastException rather than the declared IOException.
        super((ASN1Sequence)X509ExtensionUtil.fromExtensionValue(encodedValue));
    }

    public AuthorityKeyIdentifierStructure(
        X509Extension          extension)
    {
        // As with the byte form, a parsed value that is not a SEQUENCE throws ClassCastException
        // here.
        super((ASN1Sequence)extension.getParsedValue());
    }

    public AuthorityKeyIdentifierStructure(
        Extension          extension)
    {
        super((ASN1Sequence)extension.getParsedValue());
    }

    private static ASN1Sequence fromCertificate(
            X509Certificate certificate)
            throws CertificateParsingException
        {
            try
            {
                // Certificates of version 1 or 2 cannot hold extensions, so they have no subject
                // key identifier to copy and the identifier is derived from the public key.
                if (certificate.getVersion() != 3)
                {
                    GeneralName genName = new GeneralName(PrincipalUtil.getIssuerX509Principal(certificate));

                    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
                    
                    return (ASN1Sequence)new AuthorityKeyIdentifier(info,  new GeneralNames(genName),  certificate.getSerialNumber()).toASN1Primitive();
                }
                else
                {
                    GeneralName   genName = new GeneralName(PrincipalUtil.getIssuerX509Principal(certificate));
                    // getExtensionValue returns null when the extension is absent, which selects
                    // the public-key fallback below.
                    byte[]        extBytes = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                    
                    if (extBytes != null)
                    {
                        // The extension's content is the KeyIdentifier OCTET STRING, and its
                        // octets are reused verbatim so the new identifier equals the
                        // certificate's own subject key identifier.
                        ASN1OctetString    str = (ASN1OctetString)X509ExtensionUtil.fromExtensionValue(extBytes);
                        
                        return (ASN1Sequence)new AuthorityKeyIdentifier(str.getOctets(),  new GeneralNames(genName),  certificate.getSerialNumber()).toASN1Primitive();
                    }
                    else
                    {
                        // No subject key identifier is present, so the superclass constructor is
                        // given the encoded public key to derive the identifier from.
                        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
                        
                        return (ASN1Sequence)new AuthorityKeyIdentifier(info,  new GeneralNames(genName),  certificate.getSerialNumber()).toASN1Primitive();
                    }
                }
            }
            catch (Exception e)
            {
                // Catching Exception turns every failure, including a bad cast or an unparsable
                // key, into the declared checked exception; only the message text is kept, not the
                // cause.
                throw new CertificateParsingException("Exception extracting certificate details: " + e.toString());
            }
        }

        private static ASN1Sequence fromKey(
            PublicKey    pubKey)
            throws InvalidKeyException
        {
            try
            {
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
                
                // Only the keyIdentifier field is set, so the issuer name and serial number are
                // left absent.
                return (ASN1Sequence)new AuthorityKeyIdentifier(info).toASN1Primitive();
            }
            catch (Exception e)
            {
                // Any parsing failure of the key encoding is reported as InvalidKeyException, with
                // the original exception folded into the message.
                throw new InvalidKeyException("can't process key: " + e);
            }
        }
}
