/*
 * Test helpers that make RSA and SM2 key pairs through StandInCaServer and build short-lived
 * self-signed certificates. They also undo the three encryptions the code under test performs: SM2
 * key wrapping, RSA key wrapping and SM4 content encryption. The static block registers the Bouncy
 * Castle provider when the class loads, because the certificate, cipher and SM2 calls name the
 * "BC" provider or its algorithms.
 */
package com.ralvalor.ca;

import com.ralvalor.pki.ca.StandInCaServer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/** Keys, certificates and the decryptions a recipient does, for the tests. */
public final class CryptoFixtures {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static KeyPair rsa() throws Exception {
        return StandInCaServer.generateKeyPair("SHA256withRSA");
    }

    public static KeyPair sm2() throws Exception {
        return StandInCaServer.generateKeyPair("SM3withSM2");
    }

    public static X509Certificate selfSigned(String dn, KeyPair keyPair, String sigAlg) throws Exception {
        X500Name name = new X500Name(dn);
        // The serial comes from the nanosecond clock, so certificates made in one run are unlikely
        // to share one. The validity runs from one minute before now to one day after, so a
        // certificate made a moment ago is already valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name,
                keyPair.getPublic());
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(keyPair.getPrivate())));
    }

    /** Opens SEQUENCE { x, y, hash, ciphertext } with the SM2 private key. */
    public static byte[] sm2Decrypt(PrivateKey key, byte[] asn1Cipher) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(asn1Cipher);
        // Rebuilds the C1 point as 0x04 followed by x and y, each left-padded to 32 bytes, because
        // DER integers drop leading zeros. For example, an x with 31 significant bytes gets one
        // zero byte in front.
        byte[] c1c3c2 = Arrays.concatenate(new byte[]{4},
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
        // Appends the hash (C3) before the ciphertext (C2) to match the C1C3C2 mode set below.
        // With the order swapped, the engine's hash check would fail.
        c1c3c2 = Arrays.concatenate(c1c3c2, ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
                ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // false puts the engine in decryption mode.
        engine.init(false, ECUtil.generatePrivateKeyParameter(key));
        return engine.processBlock(c1c3c2, 0, c1c3c2.length);
    }

    public static byte[] rsaDecrypt(PrivateKey key, byte[] cipherText) throws Exception {
        // Uses PKCS#1 v1.5 padding, so a key wrapped with any other padding fails to open here.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(cipherText);
    }

    public static byte[] sm4Decrypt(byte[] key, byte[] cipherText) throws Exception {
        // ECB with PKCS#7 padding and no IV; the key must be 16 bytes, as the tests' session key
        // is.
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(cipherText);
    }
}
