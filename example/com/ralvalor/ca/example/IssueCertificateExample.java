package com.ralvalor.ca.example;

import com.ralvalor.ca.sdk.CmpApi;
import com.ralvalor.ca.sdk.SdkResult;
import com.ralvalor.ca.vo.TempInfo;
import com.ralvalor.ca.vo.UserCertInfo;
import com.ralvalor.pki.ca.StandInCaServer;

import java.security.KeyPair;
import java.util.UUID;

import org.bouncycastle.util.encoders.Base64;

/**
 * Starts the stand-in CA, builds a CmpApi from what it hands out, issues a personal certificate
 * for a DN, confirms it and prints the certificate.
 */
public class IssueCertificateExample {

    public static void main(String[] args) throws Exception {
        String caDn = "CN = stand-in CA,L = 郑州市,C = CN";
        String raDn = "CN = ra,L = 郑州市,C = CN";
        // The first command-line argument, when present, replaces the default subject DN of the
        // requested certificate.
        String userDn = args.length > 0 ? args[0] : "CN = testuser,L = 光明区,L = 郑州市,C = CN";
        try (StandInCaServer ca = new StandInCaServer("SHA256withRSA", caDn, false)) {
            CmpApi cmpApi = new CmpApi(ca.getRaPrivateKey(), ca.getCaCerts(), ca.getCaCert(), "127.0.0.1", ca.getPort(),
                    ca.getRaSignSn(), ca.getCaCert().getSigAlgName(), false, false);
            TempInfo tempInfo = new TempInfo();
            tempInfo.setTempNo("temp_no.1");
            KeyPair userKey = StandInCaServer.generateKeyPair("SHA256withRSA");
            // One random transaction id is used by both the issue request and the confirmation
            // below, which reuses it for the same exchange.
            String transId = UUID.randomUUID().toString();

            SdkResult issued = cmpApi.sendIssuerCertReqMessages(null, 1, transId, raDn, caDn, 365, tempInfo,
                    Base64.toBase64String(userKey.getPublic().getEncoded()), null, "SHA256withRSA", userDn, null);
            if (!issued.isSuccess()) {
                // isSuccess is false only when an ErrorBean is set, so getErrMsg here has an
                // object to read.
                throw new IllegalStateException("issue failed: " + issued.getCode() + " " + issued.getErrorBean().getErrMsg());
            }
            SdkResult confirmed = cmpApi.sendCertConfirmContent(1, transId, raDn, caDn, ca.getCaCert());
            if (!confirmed.isSuccess()) {
                throw new IllegalStateException("confirm failed: " + confirmed.getCode());
            }
            System.out.println("-----BEGIN CERTIFICATE-----");
            // Breaks the Base64 text into 64-character lines for the PEM body; a 1000-character
            // value gives 15 full lines and a final line of 40.
            System.out.println(((UserCertInfo) issued.getInfo()).getSignCert().replaceAll("(.{64})", "$1\n"));
            System.out.println("-----END CERTIFICATE-----");
        }
    }
}
