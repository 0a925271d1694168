/*
 * Exercises Pkcs7Utils piece by piece: a certificate chain written and read back, session keys
 * wrapped for RSA and SM2 recipients, SM4-encrypted content for both CA algorithm codes, and
 * signer infos for two RSA algorithms. Each result is opened or verified with CryptoFixtures or
 * the JCA rather than with Pkcs7Utils itself, so a mistake made the same way on both sides would
 * still show.
 */
package com.ralvalor.ca.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvalor.ca.CryptoFixtures;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.junit.jupiter.api.Test;

class Pkcs7UtilsTest {

    /**
     * Sixteen ASCII bytes, the key length SM4 needs when the content tests decrypt with it.
     */
    private static final byte[] SESSION_KEY = "0123456789abcdef".getBytes();

    @Test
    void certChainRoundTrips() throws Exception {
        X509Certificate root = CryptoFixtures.selfSigned("CN=root", CryptoFixtures.rsa(), "SHA256withRSA");
        X509Certificate other = CryptoFixtures.selfSigned("CN=other", CryptoFixtures.sm2(), "SM3withSM2");

        List<X509Certificate> back = Pkcs7Utils.resolveCertChain(Pkcs7Utils.createCertChainByCerts(Arrays.asList(root, other)));

        assertEquals(2, back.size());
        // Checks membership rather than position, so the chain may come back in either order.
        assertTrue(back.contains(root) && back.contains(other));
    }

    @Test
    void recipientInfosWrapTheSessionKeyForRsaAndSm2() throws Exception {
        KeyPair rsa = CryptoFixtures.rsa();
        KeyPair sm2 = CryptoFixtures.sm2();

        // Code 1 goes with the RSA key and code 2 with the SM2 key. The issuer DN and serial name
        // the recipient and play no part in the checks below.
        ASN1Set rsaSet = Pkcs7Utils.makeRecipientInfos(1, "CN = ca,C = CN", BigInteger.TEN, rsa.getPublic(), SESSION_KEY);
        ASN1Set sm2Set = Pkcs7Utils.makeRecipientInfos(2, "CN = ca,C = CN", BigInteger.TEN, sm2.getPublic(), SESSION_KEY);

        // Each set holds a KeyTransRecipientInfo at index 0, and its encrypted key octets are the
        // wrapped session key.
        byte[] rsaWrapped = KeyTransRecipientInfo.getInstance(rsaSet.getObjectAt(0)).getEncryptedKey().getOctets();
        byte[] sm2Wrapped = KeyTransRecipientInfo.getInstance(sm2Set.getObjectAt(0)).getEncryptedKey().getOctets();
        assertArrayEquals(SESSION_KEY, CryptoFixtures.rsaDecrypt(rsa.getPrivate(), rsaWrapped));
        assertArrayEquals(SESSION_KEY, CryptoFixtures.sm2Decrypt(sm2.getPrivate(), sm2Wrapped));
    }

    @Test
    void encryptedContentInfoOpensToTheCertificateForRsaAndSm2() throws Exception {
        X509Certificate cert = CryptoFixtures.selfSigned("CN=enc", CryptoFixtures.sm2(), "SM3withSM2");
        for (int caAlg : new int[]{1, 2}) {
            // The same SM4 key opens the content for codes 1 and 2, so the content encryption must
            // not depend on the CA algorithm code.
            EncryptedContentInfo info = new Pkcs7Utils().makeEncryptedContentInfo(caAlg, SESSION_KEY, cert);

            // The session key passed to makeEncryptedContentInfo decrypts the content directly,
            // and the plain text must be the certificate's DER encoding.
            byte[] plain = CryptoFixtures.sm4Decrypt(SESSION_KEY, info.getEncryptedContent().getOctets());
            assertArrayEquals(cert.getEncoded(), plain, "caAlg " + caAlg);
        }
    }

    @Test
    void signerInfoSignatureVerifiesOverTheStructDataWithTheDeclaredDigest() throws Exception {
        KeyPair rsa = CryptoFixtures.rsa();
        byte[] structData = "struct data".getBytes();
        String[][] algAndDigest = {{"SHA256withRSA", "2.16.840.1.101.3.4.2.1"}, {"SHA512withRSA", "2.16.840.1.101.3.4.2.3"}};
        for (String[] pair : algAndDigest) {
            // Signs structData with the raw PKCS#8 key bytes and the algorithm name taken from
            // each pair.
            ASN1Set signerInfos = Pkcs7Utils.makeSignerInfos(rsa.getPrivate().getEncoded(), false, pair[0],
                    "CN = ca,C = CN", BigInteger.ONE, 0, null, structData);

            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
            // The digest OID must follow the algorithm name, so switching to SHA512withRSA changes
            // it as well as the signature.
            assertEquals(pair[1], signerInfo.getDigestAlgorithm().getAlgorithm().getId(), pair[0]);
            // The signature algorithm field carries the same key algorithm OID for both digests.
            assertEquals("1.2.840.113549.1.1.1", signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId(), pair[0]);
            Signature verifier = Signature.getInstance(pair[0]);
            verifier.initVerify(rsa.getPublic());
            verifier.update(structData);
            // The encrypted digest must be a full signature over structData, checked by a fresh
            // JCA verifier of the same algorithm.
            assertTrue(verifier.verify(signerInfo.getEncryptedDigest().getOctets()), pair[0]);
        }
    }
}
