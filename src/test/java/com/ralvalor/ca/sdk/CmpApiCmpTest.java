/*
 * Drives the CMP transactions of CmpApi against the local CA servers: issuing personal, SM2 dual
 * and device certificates, updating, revoking, freezing and unfreezing, recovering an encryption
 * key pair, confirming, and sending error messages. Further tests build the API with a key in
 * YunHsm, a Redis cache, an HTTPS server, or a wrong port or key. The last test maps each kind of
 * bad input or outage to its ErrorEnum code. Results are checked by decoding the returned
 * certificates and envelopes, not only by the success flag.
 */
package com.ralvalor.ca.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvalor.ca.CryptoFixtures;
import com.ralvalor.ca.cache.RedisClient;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.pkcs7.Pkcs7Utils;
import com.ralvalor.ca.utils.SdkCertUtils;
import com.ralvalor.ca.vo.ManagerCertInfo;
import com.ralvalor.ca.vo.UpdateCertInfo;
import com.ralvalor.ca.vo.UserCertInfo;
import com.ralvalor.pki.ca.StandInCaServer;
import com.ralvalor.pki.gmssl.crypto.sdf.YunHsm;
import com.ralvalor.pki.ra.core.util.cert.DnUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

class CmpApiCmpTest extends CaFixture {

    /**
     * Proves that a PKCS#8 private key matches a certificate by signing three bytes and verifying
     * the signature with the certificate's public key. It works only for SM2 keys, since the
     * algorithm is fixed to SM3withSM2.
     */
    private static void assertKeyOfCert(byte[] pkcs8, X509Certificate cert) throws Exception {
        PrivateKey key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(key);
        signature.update(new byte[]{1, 2, 3});
        byte[] value = signature.sign();
        signature.initVerify(cert.getPublicKey());
        signature.update(new byte[]{1, 2, 3});
        assertTrue(signature.verify(value), "the private key belongs to " + cert.getSubjectX500Principal());
    }

    /**
     * Device requests use user type 2 with a false first flag and send both public keys; their
     * result info is a ManagerCertInfo rather than a UserCertInfo.
     */
    private static SdkResult issueDevice(CmpApi api, KeyPair sign, KeyPair enc) {
        return api.sendIssuerCertReqMessages(false, 2, transId(), RA_DN, CA_DN, 365, template("temp_no.1"),
                b64(sign), b64(enc), "SM3withSM2", USER_DN, null);
    }

    /** The sign certificate holds sign's key; the enveloped encryption certificate opens with it and holds enc's. */
    private static void assertDeviceCerts(SdkResult result, KeyPair sign, KeyPair enc) throws Exception {
        assertTrue(result.isSuccess(), () -> "error " + result.getCode());
        ManagerCertInfo info = (ManagerCertInfo) result.getInfo();
        assertEquals(sign.getPublic(), cert(info.getSignCert()).getPublicKey());
        // In this envelope the encrypted certificate sits at index 2, unlike the private key
        // envelope, which uses index 3.
        X509Certificate encCert = SdkCertUtils.convertDerCertToCert(openEnvelope(info.getEncEncCert(), 2, sign.getPrivate()));
        assertEquals(enc.getPublic(), encCert.getPublicKey());
    }

    @Test
    void issuesPersonalCertificateUnderRsaCa() throws Exception {
        KeyPair user = CryptoFixtures.rsa();

        SdkResult result = issuePersonal(api(rsaCa), transId(), user, "SHA256withRSA");

        X509Certificate signCert = signCert(result);
        // The subject is compared as the X500Name that DnUtil.getRFC4519X500Name builds from
        // USER_DN, not as text.
        assertEquals(DnUtil.getRFC4519X500Name(USER_DN), X500Name.getInstance(signCert.getSubjectX500Principal().getEncoded()));
        assertEquals(user.getPublic(), signCert.getPublicKey());
        // The extra PKCS#7 bundle must start with the RSA CA's own certificate.
        assertEquals(rsaCa.getCaCert(), Pkcs7Utils.resolveCertChain(((UserCertInfo) result.getInfo()).getExtraCertsP7b()).get(0));
    }

    @Test
    void issuesSm2DualCertificateWithEnvelopedEncryptionKey() throws Exception {
        KeyPair user = CryptoFixtures.sm2();

        SdkResult result = issuePersonal(api(sm2Ca), transId(), user, "SM3withSM2");

        X509Certificate signCert = signCert(result);
        assertEquals(user.getPublic(), signCert.getPublicKey());
        UserCertInfo info = (UserCertInfo) result.getInfo();
        // The request sent no encryption key, yet a key comes back enveloped to the user's signing
        // key with its content at index 3, and it must match the returned encryption certificate.
        assertKeyOfCert(openEnvelope(info.getEncPriKey(), 3, user.getPrivate()), cert(info.getEncCert()));
        // Reads the envelope's recipient identifier, which must name the new signing certificate
        // by its issuer and serial.
        IssuerAndSerialNumber recipient = IssuerAndSerialNumber.getInstance(KeyTransRecipientInfo.getInstance(ASN1Set.getInstance(
                ASN1Sequence.getInstance(Base64.decode(info.getEncPriKey())).getObjectAt(1)).getObjectAt(0)).getRecipientIdentifier().getId());
        assertArrayEquals(signCert.getIssuerX500Principal().getEncoded(), recipient.getName().getEncoded());
        assertEquals(signCert.getSerialNumber(), recipient.getSerialNumber().getValue());
    }

    @Test
    void issuesDeviceCertificatesWithEnvelopedEncryptionCertificate() throws Exception {
        KeyPair sign = CryptoFixtures.sm2();
        KeyPair enc = CryptoFixtures.sm2();

        SdkResult result = issueDevice(api(sm2Ca), sign, enc);

        assertDeviceCerts(result, sign, enc);
    }

    @Test
    void updatesCertificateToTheNewKey() throws Exception {
        CmpApi api = api(rsaCa);
        // The certificate to update is named by its serial in lower-case hex, the form that
        // BigInteger.toString(16) gives.
        X509Certificate old = signCert(issuePersonal(api, transId(), CryptoFixtures.rsa(), "SHA256withRSA"));
        KeyPair newKey = CryptoFixtures.rsa();
        UpdateCertInfo update = new UpdateCertInfo();
        update.setSignAlg("SHA256withRSA");
        update.setSignPublicKey(b64(newKey));

        SdkResult result = api.sendUpdateCertReqMessages(1, transId(), RA_DN, CA_DN, 365, template("temp_no.1"), update,
                old.getSerialNumber().toString(16), USER_DN, null);

        X509Certificate updated = signCert(result);
        assertEquals(newKey.getPublic(), updated.getPublicKey());
        // The update must produce a certificate with a new serial, not the old certificate with a
        // new key.
        assertNotEquals(old.getSerialNumber(), updated.getSerialNumber());
    }

    @Test
    void updatesDeviceCertificatesToTheNewSignAndEncryptionKeys() throws Exception {
        CmpApi api = api(sm2Ca);
        // A device pair is issued only to get a serial to update; the keys used for it play no
        // further part.
        SdkResult issued = issueDevice(api, CryptoFixtures.sm2(), CryptoFixtures.sm2());
        assertTrue(issued.isSuccess(), () -> "error " + issued.getCode());
        KeyPair sign = CryptoFixtures.sm2();
        KeyPair enc = CryptoFixtures.sm2();
        UpdateCertInfo update = new UpdateCertInfo();
        update.setSignAlg("SM3withSM2");
        update.setSignPublicKey(b64(sign));
        update.setEncPublicKey(b64(enc));

        // User type 2 with both keys in UpdateCertInfo makes this a device update, so the result
        // is checked exactly like a fresh device issue.
        SdkResult result = api.sendUpdateCertReqMessages(2, transId(), RA_DN, CA_DN, 365, template("temp_no.1"), update,
                cert(((ManagerCertInfo) issued.getInfo()).getSignCert()).getSerialNumber().toString(16), USER_DN, null);

        assertDeviceCerts(result, sign, enc);
    }

    @Test
    void revokesFreezesTwiceAndUnfreezes() throws Exception {
        CmpApi api = api(rsaCa);
        String toRevoke = signCert(issuePersonal(api, transId(), CryptoFixtures.rsa(), "SHA256withRSA")).getSerialNumber().toString(16);
        String toFreeze = signCert(issuePersonal(api, transId(), CryptoFixtures.rsa(), "SHA256withRSA")).getSerialNumber().toString(16);

        // Revoke type 1 is the plain revocation case.
        assertTrue(api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, toRevoke, USER_DN, 1, "key compromise").isSuccess());
        assertTrue(api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, toFreeze, USER_DN, 6, "hold").isSuccess());
        // A second freeze of a certificate that is already frozen must still succeed rather than
        // fail as a duplicate.
        assertTrue(api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, toFreeze, USER_DN, 6, "hold").isSuccess());
        assertTrue(api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, toFreeze, USER_DN, 8, "release").isSuccess());
        // toRevoke was revoked above, so this later freeze is refused; the order of these calls
        // matters.
        assertEquals(ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED.code,
                api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, toRevoke, USER_DN, 6, "hold").getCode(),
                "a revoked certificate can't be frozen");
    }

    @Test
    void recoversTheSm2EncryptionKeyPair() throws Exception {
        CmpApi api = api(sm2Ca);
        SdkResult issued = issuePersonal(api, transId(), CryptoFixtures.sm2(), "SM3withSM2");
        UserCertInfo old = (UserCertInfo) issued.getInfo();
        KeyPair newSign = CryptoFixtures.sm2();

        // Recovery names the old certificate by its signing serial and supplies a new signing
        // public key.
        SdkResult result = api.sendRecoveryCertReqMessages(transId(), RA_DN, CA_DN, b64(newSign), "SM3withSM2", USER_DN,
                signCert(issued).getSerialNumber().toString(16), null);

        assertEquals(newSign.getPublic(), signCert(result).getPublicKey());
        UserCertInfo info = (UserCertInfo) result.getInfo();
        // The encryption certificate stays the same while its private key is enveloped again to
        // the new signing key.
        assertEquals(old.getEncCert(), info.getEncCert());
        assertKeyOfCert(openEnvelope(info.getEncPriKey(), 3, newSign.getPrivate()), cert(old.getEncCert()));
    }

    @Test
    void confirmsOnceAndSendsErrorMessages() throws Exception {
        CmpApi api = api(rsaCa);
        String confirmed = transId();
        String failed = transId();
        // Both transactions are issued first, because confirmation and error messages refer to the
        // transaction id of an earlier request.
        signCert(issuePersonal(api, confirmed, CryptoFixtures.rsa(), "SHA256withRSA"));
        signCert(issuePersonal(api, failed, CryptoFixtures.rsa(), "SHA256withRSA"));

        assertTrue(api.sendCertConfirmContent(1, confirmed, RA_DN, CA_DN, rsaCa.getCaCert()).isSuccess());
        // A second confirmation of the same id finds nothing cached, so the first successful
        // confirmation removes the entry.
        assertEquals(ErrorEnum.LOCAL_CMP_CACHE_IS_EMPTY.code, api.sendCertConfirmContent(1, confirmed, RA_DN, CA_DN, rsaCa.getCaCert()).getCode());
        assertTrue(api.sendErrorMsgContent(1, failed, RA_DN, CA_DN, 42, "key not stored").isSuccess());
        // The CA records an error message as the code, a space, then the text.
        assertEquals("42 key not stored", rsaCa.getRaError(failed));
    }

    @Test
    void signsWithTheKeyInTheHsm() throws Exception {
        // Puts the RA private key in YunHsm at index 3 under a password; a CmpApi built with that
        // index and password signs through the HSM.
        YunHsm.putKey(3, "hsm-pwd", rsaCa.getRaKeyPair().getPrivate());
        CmpApi hsm = new CmpApi(3, "hsm-pwd", rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", rsaCa.getPort(),
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, true);
        CmpApi wrongPwd = new CmpApi(3, "wrong", rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", rsaCa.getPort(),
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, true);

        signCert(issuePersonal(hsm, transId(), CryptoFixtures.rsa(), "SHA256withRSA"));
        // A wrong HSM password fails as GET_SIGN_BY_YUN_HSM_EXCEPTION.
        assertEquals(ErrorEnum.GET_SIGN_BY_YUN_HSM_EXCEPTION.code, issuePersonal(wrongPwd, transId(), CryptoFixtures.rsa(), "SHA256withRSA").getCode());
    }

    @Test
    void cachesTheTransactionInRedisUntilConfirmed() throws Exception {
        // Needs a Redis server on the local default port; the pool is closed in finally so that a
        // failed assertion leaves no connections open.
        JedisPool pool = new JedisPool("127.0.0.1", 6379);
        CmpApi api = new CmpApi(rsaCa.getRaPrivateKey(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", rsaCa.getPort(),
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false, new RedisClient(pool), 300);
        // Uses the same pool as api, so it sees the entry api cached, but it points at port 1,
        // where the test expects no CA to answer.
        CmpApi down = new CmpApi(rsaCa.getRaPrivateKey(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", 1,
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false, new RedisClient(pool), 300);
        String transId = transId();

        signCert(issuePersonal(api, transId, CryptoFixtures.rsa(), "SHA256withRSA"));
        try (Jedis jedis = pool.getResource()) {
            assertFalse(down.sendCertConfirmContent(1, transId, RA_DN, CA_DN, rsaCa.getCaCert()).isSuccess());
            // The key is ra:cache:cmpinfo:casdk: followed by the transaction id, and a failed send
            // must leave it in place.
            assertTrue(jedis.exists("ra:cache:cmpinfo:casdk:" + transId), "a confirmation the CA never got can be sent again");
            assertTrue(api.sendCertConfirmContent(1, transId, RA_DN, CA_DN, rsaCa.getCaCert()).isSuccess());
            // Only a confirmation the CA accepted removes the entry.
            assertFalse(jedis.exists("ra:cache:cmpinfo:casdk:" + transId));
        } finally {
            pool.close();
        }
    }

    @Test
    void handsOnTheCasRefusalOfAnErrorMessage() throws Exception {
        JedisPool pool = new JedisPool("127.0.0.1", 6379);
        CmpApi api = new CmpApi(rsaCa.getRaPrivateKey(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", rsaCa.getPort(),
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false, new RedisClient(pool), 300);
        // Signs with a freshly generated RSA key while presenting the RA serial, so the CA's
        // signature check fails.
        CmpApi wrongKey = new CmpApi(CryptoFixtures.rsa().getPrivate().getEncoded(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1",
                rsaCa.getPort(), rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false, new RedisClient(pool), 300);
        String transId = transId();
        try {
            signCert(issuePersonal(api, transId, CryptoFixtures.rsa(), "SHA256withRSA"));

            // The CA's own refusal code is passed on as the result code rather than mapped to an
            // ErrorEnum value.
            assertEquals(StandInCaServer.SIGNATURE_REFUSED, wrongKey.sendErrorMsgContent(1, transId, RA_DN, CA_DN, 42, "key not stored").getCode());
        } finally {
            pool.close();
        }
    }

    @Test
    void issuesOverHttps() throws Exception {
        // true starts the server over TLS, and try-with-resources closes it even when issuance
        // fails.
        try (StandInCaServer tlsCa = new StandInCaServer("SHA256withRSA", CA_DN, true)) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with a null stream and password creates an empty store to hold the CA
            // certificate.
            trust.load(null, null);
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(tlsCa.getCaCert().getEncoded())));
            File file = File.createTempFile("trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "changeit".toCharArray());
            }
            // These trust store properties apply to the whole JVM, so they are set before the
            // HTTPS CmpApi connects and cleared in finally for later tests.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            CmpApi https = new CmpApi(tlsCa.getRaPrivateKey(), tlsCa.getCaCerts(), tlsCa.getCaCert(), "127.0.0.1", tlsCa.getPort(),
                    tlsCa.getRaSignSn(), tlsCa.getCaCert().getSigAlgName(), true, false);

            signCert(issuePersonal(https, transId(), CryptoFixtures.rsa(), "SHA256withRSA"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    @Test
    void checksTheJobsRestOn() throws Exception {
        CmpApi api = api(rsaCa);
        CmpApi down = new CmpApi(rsaCa.getRaPrivateKey(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", 1,
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false);
        KeyPair user = CryptoFixtures.rsa();

        // User type 3 is refused before any connection is made, even through a CmpApi whose CA is
        // down.
        assertEquals(ErrorEnum.APPLY_USER_TYPE_IS_ERROR.code, down.sendIssuerCertReqMessages(null, 3, transId(), RA_DN, CA_DN, 365,
                template("temp_no.1"), b64(user), null, "SHA256withRSA", USER_DN, null).getCode());
        // A transaction id of one space counts as missing.
        assertEquals(ErrorEnum.MISSING_REQUIRED_PARAMETERS.code, issuePersonal(down, " ", user, "SHA256withRSA").getCode());
        // With valid input, the down server makes fetching the CMP random fail.
        assertEquals(ErrorEnum.GET_CMP_RANDOM_IS_EXCEPTION.code, issuePersonal(down, transId(), user, "SHA256withRSA").getCode());
        assertEquals(ErrorEnum.CERT_SIGN_ALG_IS_NOT_SUPPORT.code, issuePersonal(api, transId(), user, "MD5withRSA").getCode());
        // An unknown template is reported back by the CA as an illegal request parameter.
        assertEquals(ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER.code, api.sendIssuerCertReqMessages(null, 1, transId(), RA_DN, CA_DN, 365,
                template("no.such.template"), b64(user), null, "SHA256withRSA", USER_DN, null).getCode());
        // A CA DN other than the server's own is reported as an unexpected received CA DN.
        assertEquals(ErrorEnum.RECEIVED_CA_DN_NOT_EXPECT.code, api.sendIssuerCertReqMessages(null, 1, transId(), RA_DN, "CN = other CA,C = CN", 365,
                template("temp_no.1"), b64(user), null, "SHA256withRSA", USER_DN, null).getCode());
        // Revoking a serial the CA never issued is an illegal request parameter.
        assertEquals(ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER.code,
                api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, "abcdef", USER_DN, 1, "unknown").getCode());
        // A separate SHA512withRSA CA checks that issuance also works with that algorithm.
        try (StandInCaServer sha512Ca = new StandInCaServer("SHA512withRSA", CA_DN, false)) {
            signCert(issuePersonal(api(sha512Ca), transId(), user, "SHA512withRSA"));
        }
    }
}
