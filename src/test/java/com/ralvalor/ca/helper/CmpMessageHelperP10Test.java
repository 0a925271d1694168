/*
 * Checks that CmpMessageHelper.createP10FromPubKeyDer returns a Base64 PKCS#10 request whose
 * subject and public key info match its inputs. Bytes that are not a DER public key must give an
 * empty string rather than an exception.
 */
package com.ralvalor.ca.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvalor.ca.CryptoFixtures;

import java.security.KeyPair;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class CmpMessageHelperP10Test {

    @Test
    void p10CarriesTheGivenSubjectAndKeyAndIsEmptyForNoKey() throws Exception {
        KeyPair keyPair = CryptoFixtures.sm2();

        String p10 = CmpMessageHelper.createP10FromPubKeyDer(keyPair.getPublic().getEncoded(), "CN=device,O=org,C=CN", "SM3withSM2");

        CertificationRequest request = CertificationRequest.getInstance(Base64.decode(p10));
        assertEquals(new X500Name("CN=device,O=org,C=CN"), request.getCertificationRequestInfo().getSubject());
        // Compares the whole DER SubjectPublicKeyInfo, so the algorithm parameters must survive as
        // well as the key bits.
        assertArrayEquals(keyPair.getPublic().getEncoded(), request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded());
        // Plain text bytes are not a SubjectPublicKeyInfo, so the helper is expected to return "".
        assertEquals("", CmpMessageHelper.createP10FromPubKeyDer("no key".getBytes(), "CN=device", "SM3withSM2"));
    }
}
