/*
 * Stand-in for the maker's GM/SSL library: certificate conversion with Bouncy Castle.
 */
package com.ralvalor.pki.gmssl.core.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GMSSLX509Utils {

    public static X509Certificate convertCertificate(Certificate certificate) throws CertificateException {
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                .getCertificate(new X509CertificateHolder(certificate));
    }
}
