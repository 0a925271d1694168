/*
 * Signs and verifies with Bouncy Castle software keys or YunHsm calls. Both signing paths decode
 * Base64 input, sign with the algorithm name normalized by jcaName and return Base64; the
 * verifiers take raw bytes or a certificate with its issuer key.
 */
package com.ralvalor.ca.utils;

import com.ralvalor.pki.gmssl.crypto.sdf.YunHsm;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 签名与验签：*BC方法使用Bouncy Castle软件密钥，*YunHsm方法使用云密码机
 */
public class SdkHsmUtils {

    /**
     * A private provider instance passed to each getInstance call, so nothing is registered
     * globally.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * 用PKCS#8软件私钥对Base64解码后的数据签名，返回Base64签名值
     */
    public static String signByBC(String alg, byte[] privateKey, String base64Data) throws Exception {
        // privateKey must be DER-encoded PKCS#8 PrivateKeyInfo; other bytes fail while parsing.
        PrivateKey key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(privateKey));
        Signature signature = Signature.getInstance(jcaName(alg), BC);
        signature.initSign(key);
        signature.update(Base64.decode(base64Data));
        return Base64.toBase64String(signature.sign());
    }

    /**
     * 用云密码机keyIndex处的私钥对Base64解码后的数据签名，返回Base64签名值
     */
    public static String signByYunHsm(String alg, int keyIndex, String pwd, String base64Data) throws Exception {
        return Base64.toBase64String(YunHsm.sign(keyIndex, pwd, jcaName(alg), Base64.decode(base64Data)));
    }

    public static boolean verifyCertByBC(String algOid, PublicKey publicKey, byte[] data, byte[] sign) throws Exception {
        // Verifies arbitrary data, not only certificates; algOid goes straight to getInstance, and
        // errors propagate instead of becoming false.
        Signature signature = Signature.getInstance(algOid, BC);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }

    public static boolean verifyCertByYunHsm(String algOid, PublicKey publicKey, byte[] data, byte[] sign) throws Exception {
        return YunHsm.verify(algOid, publicKey, data, sign);
    }

    /**
     * 用签发者公钥验证证书签名
     */
    public static boolean verifyCertByBC(X509Certificate cert, PublicKey issuerKey) {
        // Any GeneralSecurityException, from a bad signature as well as a wrong key or unknown
        // algorithm, yields false.
        try {
            cert.verify(issuerKey, BC);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static boolean verifyCertByYunHsm(X509Certificate cert, PublicKey issuerKey) {
        try {
            return YunHsm.verify(cert.getSigAlgOID(), issuerKey, cert.getTBSCertificate(), cert.getSignature());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String jcaName(String alg) {
        // Only the spelling of SHA-1 changes, case-insensitively: "SHA-1withRSA" becomes
        // "SHA1withRSA", and other names pass unchanged.
        return alg.replaceAll("(?i)SHA-1", "SHA1");
    }
}
