/*
 * Converts between certificate and key forms: raw EC points to public keys, PEM or Base64 text to
 * X509Certificate, certificates to Base64 and DN strings, and orders a chain from the root down.
 * The static block registers Bouncy Castle because several methods look the provider up by the
 * name BC. certToFullB64 and getCertFromStr log and return null on failure; the other converters
 * throw.
 */
package com.ralvalor.ca.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书相关工具
 */
public class SdkCertUtils {
    private static final Logger logger = LoggerFactory.getLogger(SdkCertUtils.class);

    static {
        // An existing BC registration is left untouched, so no duplicate is added.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * UKey中SM2公钥的裸点(X‖Y或04‖X‖Y)转换为公钥
     */
    public static PublicKey convertSM2PublicKey(String b64PublicKey) throws Exception {
        return convertECPublicKey(b64PublicKey, "sm2p256v1");
    }

    /**
     * 指定曲线上公钥的裸点(X‖Y或04‖X‖Y)转换为公钥
     */
    public static PublicKey convertECPublicKey(String b64PublicKey, String curveName) throws Exception {
        byte[] point = Base64.decode(b64PublicKey);
        // An even length means the 0x04 uncompressed prefix is missing: 64 bytes of X‖Y for
        // sm2p256v1 become 65. Odd lengths pass unchanged, so a 65-byte uncompressed or 33-byte
        // compressed point is decoded as given.
        if (point.length % 2 == 0) {
            point = Arrays.prepend(point, (byte) 0x04);
        }
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curveName);
        ECPublicKeySpec keySpec = new ECPublicKeySpec(spec.getCurve().decodePoint(point), spec);
        return KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME).generatePublic(keySpec);
    }

    /**
     * 证书DER编码的单行Base64，证书为空或编码失败时返回null
     */
    public static String certToFullB64(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            return Base64.toBase64String(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            logger.error("证书编码异常", e);
            return null;
        }
    }

    public static X509Certificate convertDerCertToCert(byte[] der) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    public static String getIssuerByX509Cert(X509Certificate cert) {
        // Re-reads the encoded name through RFC4519Style, so the string uses that style's
        // attribute names rather than the JDK principal's formatting.
        return X500Name.getInstance(RFC4519Style.INSTANCE, cert.getIssuerX500Principal().getEncoded()).toString();
    }

    public static String getSubjectByX509Cert(X509Certificate cert) {
        return X500Name.getInstance(RFC4519Style.INSTANCE, cert.getSubjectX500Principal().getEncoded()).toString();
    }

    /**
     * 证书链排序：从根证书开始，每张证书排在其签发者之后
     */
    public static List<X509Certificate> sortCerts(List<X509Certificate> certs) {
        // Works on a copy, so the caller's list is untouched; an empty list gives an empty result.
        List<X509Certificate> rest = new ArrayList<>(certs);
        List<X509Certificate> sorted = new ArrayList<>();
        while (!rest.isEmpty()) {
            X509Certificate next = null;
            // Picks the first remaining certificate whose issuer is not the subject of another
            // remaining one; the identity check lets a self-signed root ignore itself. For [leaf,
            // intermediate, root] the picks are root, intermediate, then leaf.
            for (X509Certificate cert : rest) {
                boolean issuerLeft = false;
                for (X509Certificate other : rest) {
                    if (other != cert && other.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                        issuerLeft = true;
                        break;
                    }
                }
                if (!issuerLeft) {
                    next = cert;
                    break;
                }
            }
            // When every remaining certificate still has an issuer among the rest, as with two
            // naming each other, the first is taken so the list always shrinks and the loop ends.
            if (next == null) {
                next = rest.get(0);
            }
            rest.remove(next);
            sorted.add(next);
        }
        return sorted;
    }

    /**
     * Concatenates in argument order; no arguments give an empty array, and a null element throws
     * NullPointerException.
     */
    public static byte[] byteMergerAll(byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : values) {
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    public static byte[] writeObjectToByteArray(X509Certificate cert) throws CertificateEncodingException {
        return cert.getEncoded();
    }

    /**
     * PEM或Base64文本转换为证书，失败时返回null
     */
    public static X509Certificate getCertFromStr(String certStr) {
        try {
            // A null string also ends here: the NullPointerException from replaceAll is caught,
            // logged and turned into null.
            return convertDerCertToCert(pemOrBase64ToDer(certStr));
        } catch (Exception e) {
            logger.error("证书解析异常", e);
            return null;
        }
    }

    static byte[] pemOrBase64ToDer(String text) {
        // Strips armor lines such as "-----BEGIN CERTIFICATE-----" and all whitespace before
        // decoding, so multi-line PEM and bare Base64 both work.
        return Base64.decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", ""));
    }
}
