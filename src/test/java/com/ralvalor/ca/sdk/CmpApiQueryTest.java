/*
 * Checks the query and management calls of CmpApi against the local RSA CA: CA and RA lookups,
 * certificate status, download and details, templates, core extensions, admin login, a connection
 * test and error pass-through. Most results come back as JSON text, which the text helper unwraps
 * from either a byte array or a String after asserting success. Tests that ask about a certificate
 * first issue one to get its serial.
 */
package com.ralvalor.ca.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.ca.CryptoFixtures;
import com.ralvalor.ca.bean.CertCoreExtendInfoOriginVO;
import com.ralvalor.ca.constant.SdkConstants;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.pkcs7.Pkcs7Utils;
import com.ralvalor.ca.vo.UserCertInfo;
import com.ralvalor.pki.ca.StandInCaServer;
import com.ralvalor.pki.ra.core.util.cert.DnUtil;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CmpApiQueryTest extends CaFixture {

    private static String text(SdkResult result) {
        assertTrue(result.isSuccess(), () -> "error " + result.getCode());
        Object info = result.getInfo();
        // Info arrives as byte[] for some calls and as String for others, and the bytes are
        // decoded with the platform default charset.
        return info instanceof byte[] ? new String((byte[]) info) : (String) info;
    }

    private static X509Certificate issued(CmpApi api, String transId) throws Exception {
        return signCert(issuePersonal(api, transId, CryptoFixtures.rsa(), "SHA256withRSA"));
    }

    @Test
    void answersTheCaFileTime() {
        // The file time is the CA certificate's notAfter in epoch milliseconds, as decimal text.
        assertEquals(String.valueOf(rsaCa.getCaCert().getNotAfter().getTime()), text(api(rsaCa).getUserCACertFileTime(StandInCaServer.CA_ID)));
    }

    @Test
    void listsTheUserCas() {
        // Only the first listed CA is checked, by its id, its name (the CN of CA_DN) and its DN.
        JSONObject ca = JSON.parseArray(text(api(rsaCa).getUserCA())).getJSONObject(0);

        assertEquals(StandInCaServer.CA_ID, ca.getLongValue("id"));
        assertEquals("stand-in CA", ca.getString("name"));
        assertEquals(rsaCa.getCaDn(), ca.getString("dn"));
    }

    @Test
    void answersTheRaBaseDn() throws Exception {
        // This constructor takes an extra RA base DN, which the API must return unchanged.
        try (StandInCaServer ca = new StandInCaServer("SHA256withRSA", CA_DN, "O = 测试,C = CN", false)) {
            assertEquals("O = 测试,C = CN", text(api(ca).getRaBaseDN()));
        }
    }

    @Test
    void tracksCertificateStatusThroughConfirmAndRevoke() throws Exception {
        CmpApi api = api(rsaCa);
        String transId = transId();
        String sn = issued(api, transId).getSerialNumber().toString(16);

        // Status moves from not confirmed to normal only after sendCertConfirmContent, then to
        // revoked after a type 1 revocation, so these steps must stay in this order.
        assertEquals(SdkConstants.CERT_STATUS_NO_CONFIRM_0, JSON.parseObject(text(api.getCertStatus(sn))).getIntValue("status"));
        api.sendCertConfirmContent(1, transId, RA_DN, CA_DN, rsaCa.getCaCert());
        assertEquals(SdkConstants.CERT_STATUS_NORMAL_1, JSON.parseObject(text(api.getCertStatus(sn))).getIntValue("status"));
        api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, sn, USER_DN, 1, "superseded");
        assertEquals(SdkConstants.CERT_STATUS_REVOKED_3, JSON.parseObject(text(api.getCertStatus(sn))).getIntValue("status"));
    }

    @Test
    void downloadsTheCertificate() throws Exception {
        CmpApi api = api(rsaCa);
        SdkResult issue = issuePersonal(api, transId(), CryptoFixtures.rsa(), "SHA256withRSA");

        // The downloaded certificate must be the same Base64 text the issue result returned.
        assertEquals(((UserCertInfo) issue.getInfo()).getSignCert(), text(api.downloadCertByteInfo(signCert(issue).getSerialNumber().toString(16))));
    }

    @Test
    void detailsTheCertificate() throws Exception {
        CmpApi api = api(rsaCa);
        X509Certificate cert = issued(api, transId());

        JSONObject detail = JSON.parseObject(text(api.getCertDetailInfo(cert.getSerialNumber().toString(16))));

        // The serial is lower-case hex, the subject is the text of the RFC 4519 X500Name and
        // notAfter is in epoch milliseconds.
        assertEquals(cert.getSerialNumber().toString(16), detail.getString("serial"));
        assertEquals(DnUtil.getRFC4519X500Name(USER_DN).toString(), detail.getString("subject"));
        assertEquals(cert.getNotAfter().getTime(), detail.getLongValue("notAfter"));
    }

    @Test
    void listsAndDetailsTemplates() {
        CmpApi api = api(rsaCa);

        JSONArray list = JSON.parseArray(text(api.getCertTemplateList()));
        JSONObject detail = JSON.parseObject(text(api.getCertTemplateDetailInfo("temp_no.1")));

        // The server offers two templates, and the detail of temp_no.1 lists its parameters, each
        // with an attribute OID.
        assertEquals(2, list.size());
        assertEquals("temp_no.1", detail.getString("tempNo"));
        assertEquals("2.5.29.16", detail.getJSONArray("paras").getJSONObject(0).getString("attrOid"));
    }

    @Test
    void answersTheOperatorTemplate() {
        assertEquals(StandInCaServer.OPERATOR_TEMPLATE, JSON.parseObject(text(api(rsaCa).getRaOperatorCertTemp())).getString("tempNo"));
    }

    @Test
    void answersTheCoreExtensionsOfTheCa() {
        SdkResult result = api(rsaCa).getCaCoreExtendByCaId(StandInCaServer.CA_ID);

        // Here info is a CertCoreExtendInfoOriginVO object rather than JSON text.
        CertCoreExtendInfoOriginVO coreExtend = (CertCoreExtendInfoOriginVO) result.getInfo();
        assertEquals(Long.valueOf(StandInCaServer.CA_ID), coreExtend.getCaId());
        assertEquals(2, coreExtend.getCoreExtendList().size());
    }

    @Test
    void logsInWithACertificateInForceOnly() throws Exception {
        CmpApi api = api(rsaCa);
        String sn = issued(api, transId()).getSerialNumber().toString(16);

        // Login text names the holder while the certificate is in force; once it is frozen with
        // type 6, the CA refuses with its illegal request parameter code.
        assertTrue(text(api.raAdminLoginAuthen(sn)).contains("testuser"));
        api.sendRevokeCertReqMessages(1, transId(), RA_DN, CA_DN, sn, USER_DN, 6, "hold");
        assertEquals(StandInCaServer.ILLEGAL_REQUEST_PARAMETER, api.raAdminLoginAuthen(sn).getCode());
    }

    @Test
    void testsTheCaConnectionByChainHash() throws Exception {
        CmpApi api = api(rsaCa);
        // The expected hash is the decimal String.valueOf of the Java hashCode of the chain text
        // Pkcs7Utils builds, so it depends on that exact encoding.
        String hash = String.valueOf(Pkcs7Utils.createCertChainByCerts(Arrays.asList(rsaCa.getCaCerts())).hashCode());

        assertTrue(api.sendCaServerMessages("127.0.0.1", rsaCa.getPort(), hash, rsaCa.getCaCerts()).isSuccess());
        // Any other hash is a chain mismatch, and port 1 gives a connection error.
        assertEquals(ErrorEnum.CA_CERT_CHAIN_HASH_NOT_MATCH.code, api.sendCaServerMessages("127.0.0.1", rsaCa.getPort(), "1", rsaCa.getCaCerts()).getCode());
        assertEquals(ErrorEnum.TEST_CA_SERVER_CONNECT_ERROR.code, api.sendCaServerMessages("127.0.0.1", 1, hash, rsaCa.getCaCerts()).getCode());
    }

    @Test
    void passesCaErrorsOnAndRefusesBadSignatures() throws Exception {
        CmpApi down = new CmpApi(rsaCa.getRaPrivateKey(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1", 1,
                rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false);
        CmpApi wrongKey = new CmpApi(CryptoFixtures.rsa().getPrivate().getEncoded(), rsaCa.getCaCerts(), rsaCa.getCaCert(), "127.0.0.1",
                rsaCa.getPort(), rsaCa.getRaSignSn(), rsaCa.getCaCert().getSigAlgName(), false, false);

        // The CA's own code appears in the error bean. A connection that can't be made maps to
        // CONNECT_CA_OPEN_API_REFUSED, and a bad RA signature returns the CA's refusal code.
        assertEquals(StandInCaServer.ILLEGAL_REQUEST_PARAMETER, api(rsaCa).getCertStatus("abcdef").getErrorBean().getErrCode());
        assertEquals(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED.code, down.getCertStatus("abcdef").getCode());
        assertEquals(StandInCaServer.SIGNATURE_REFUSED, wrongKey.getCertTemplateList().getCode());
    }
}
