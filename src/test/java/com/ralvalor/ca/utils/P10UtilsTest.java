/*
 * Checks that P10Utils reads the same public key, signature algorithm and signature from a PKCS#10
 * request, whether the request is given as bare Base64 of its DER encoding or wrapped in PEM
 * header and footer lines.
 */
package com.ralvalor.ca.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvalor.ca.CryptoFixtures;

import java.security.KeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class P10UtilsTest {

    @Test
    void readsKeyAlgorithmAndSignatureOfPemAndBareRequests() throws Exception {
        KeyPair keyPair = CryptoFixtures.rsa();
        PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=user"), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        String bare = Base64.toBase64String(request.getEncoded());
        String pem = "-----BEGIN CERTIFICATE REQUEST-----\n" + bare + "\n-----END CERTIFICATE REQUEST-----\n";

        for (String p10 : new String[]{bare, pem}) {
            assertEquals(keyPair.getPublic(), P10Utils.p10ToPublicKey(p10));
            // The returned algorithm name is upper-cased before comparing, so any letter case
            // P10Utils gives for SHA256withRSA passes.
            assertEquals("SHA256WITHRSA", P10Utils.p10ToSignAlgo(p10).toUpperCase());
            // The expected value is the request's raw signature bits encoded as Base64, so
            // P10Utils must return Base64 text rather than bytes.
            assertEquals(Base64.toBase64String(request.getSignature()), P10Utils.p10ToSignValue(p10));
        }
    }
}
