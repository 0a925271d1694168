/*
 * Base for the CMP API tests: it starts one RSA and one SM2 StandInCaServer on the local host
 * before a test class runs and closes them after it. Each CmpApi is built from the RA key, CA
 * certificates, port and RA serial that server reports. Shared helpers issue personal
 * certificates, decode Base64 certificates and open SM2 envelopes, so each test only states its
 * request and what it expects back.
 */
package com.ralvalor.ca.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvalor.ca.CryptoFixtures;
import com.ralvalor.ca.utils.SdkCertUtils;
import com.ralvalor.ca.vo.TempInfo;
import com.ralvalor.ca.vo.UserCertInfo;
import com.ralvalor.pki.ca.StandInCaServer;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Stand-in CAs on 127.0.0.1 and CmpApi built from what they hand out, as a caller does. */
abstract class CaFixture {
    static final String RA_DN = "CN = ra,L = 郑州市,C = CN";
    static final String CA_DN = "CN = stand-in CA,L = 郑州市,C = CN";
    /**
     * Holds two L parts and spaces around '=', so tests compare subjects through
     * DnUtil.getRFC4519X500Name rather than as raw text.
     */
    static final String USER_DN = "CN = testuser,L = 光明区,L = 郑州市,C = CN";

    static StandInCaServer rsaCa;
    static StandInCaServer sm2Ca;

    @BeforeAll
    static void startCas() throws Exception {
        // The last argument false starts plain HTTP; issuesOverHttps passes true to get a TLS
        // server.
        rsaCa = new StandInCaServer("SHA256withRSA", CA_DN, false);
        sm2Ca = new StandInCaServer("SM3withSM2", CA_DN, false);
    }

    @AfterAll
    static void stopCas() {
        rsaCa.close();
        sm2Ca.close();
    }

    static CmpApi api(StandInCaServer ca) {
        // The RA signs with the algorithm named by the CA certificate. The two false flags select
        // plain HTTP and a software key, as the HTTPS and HSM tests show by setting them to true.
        return new CmpApi(ca.getRaPrivateKey(), ca.getCaCerts(), ca.getCaCert(), "127.0.0.1", ca.getPort(),
                ca.getRaSignSn(), ca.getCaCert().getSigAlgName(), false, false);
    }

    static TempInfo template(String tempNo) {
        TempInfo tempInfo = new TempInfo();
        tempInfo.setTempNo(tempNo);
        // An empty JSON array, so these requests carry no template parameters.
        tempInfo.setTempParas("[]");
        return tempInfo;
    }

    static String transId() {
        return UUID.randomUUID().toString();
    }

    static String b64(KeyPair keyPair) {
        return Base64.toBase64String(keyPair.getPublic().getEncoded());
    }

    static SdkResult issuePersonal(CmpApi api, String transId, KeyPair keyPair, String signAlg) {
        // Requests user type 1 for 365 days under template temp_no.1 with only a signing key; the
        // encryption key argument is null.
        return api.sendIssuerCertReqMessages(null, 1, transId, RA_DN, CA_DN, 365, template("temp_no.1"),
                b64(keyPair), null, signAlg, USER_DN, null);
    }

    static X509Certificate cert(String b64) throws Exception {
        return SdkCertUtils.convertDerCertToCert(Base64.decode(b64));
    }

    static X509Certificate signCert(SdkResult result) throws Exception {
        // Fails the test with the returned code and message before the cast to UserCertInfo, which
        // needs a successful result.
        assertTrue(result.isSuccess(), () -> "error " + result.getCode() + " " + result.getErrorBean().getErrMsg());
        return cert(((UserCertInfo) result.getInfo()).getSignCert());
    }

    /** Opens an SM2 envelope (recipientInfos at index 1) whose content sits at contentIndex. */
    static byte[] openEnvelope(String b64Envelope, int contentIndex, PrivateKey recipientKey) throws Exception {
        ASN1Sequence envelope = ASN1Sequence.getInstance(Base64.decode(b64Envelope));
        // Envelope index 1 holds the recipient infos, and the first of them carries the
        // SM2-wrapped SM4 session key.
        byte[] wrappedKey = KeyTransRecipientInfo.getInstance(ASN1Set.getInstance(envelope.getObjectAt(1)).getObjectAt(0))
                .getEncryptedKey().getOctets();
        byte[] sessionKey = CryptoFixtures.sm2Decrypt(recipientKey, wrappedKey);
        // contentIndex depends on the result: 3 for an enveloped encryption private key and 2 for
        // an enveloped device encryption certificate.
        return CryptoFixtures.sm4Decrypt(sessionKey,
                EncryptedContentInfo.getInstance(envelope.getObjectAt(contentIndex)).getEncryptedContent().getOctets());
    }
}
