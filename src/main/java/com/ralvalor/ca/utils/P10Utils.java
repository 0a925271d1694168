/*
 * Parses a PKCS#10 request from PEM or Base64 text through SdkCertUtils.pemOrBase64ToDer and
 * extracts its public key, signature algorithm name or signature value. The key path passes on
 * checked exceptions, while the other two wrap any parse failure in IllegalArgumentException.
 */
package com.ralvalor.ca.utils;

import java.security.PublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * P10证书请求解析，PEM或Base64文本均可
 */
public class P10Utils {

    public static PublicKey p10ToPublicKey(String p10) throws Exception {
        // The JCA wrapper with its own Bouncy Castle provider returns the key as a java.security
        // PublicKey.
        return new JcaPKCS10CertificationRequest(SdkCertUtils.pemOrBase64ToDer(p10))
                .setProvider(new BouncyCastleProvider()).getPublicKey();
    }

    public static String p10ToSignAlgo(String p10) {
        PKCS10CertificationRequest request = parse(p10);
        return new DefaultAlgorithmNameFinder().getAlgorithmName(request.getSignatureAlgorithm());
    }

    public static String p10ToSignValue(String p10) {
        return Base64.toBase64String(parse(p10).getSignature());
    }

    private static PKCS10CertificationRequest parse(String p10) {
        try {
            return new PKCS10CertificationRequest(SdkCertUtils.pemOrBase64ToDer(p10));
        } catch (Exception e) {
            throw new IllegalArgumentException("P10解析异常", e);
        }
    }
}
