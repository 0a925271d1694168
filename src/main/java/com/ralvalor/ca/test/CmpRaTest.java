/*
 * Runs a stand-alone check of SDK helpers. It registers BouncyCastle, reads and parses a root
 * certificate file, and builds a TempInfo whose template parameters are serialized to JSON. It
 * then reads a PKCS#10 request and extracts its public key, signature algorithm and signature
 * value. Finally it logs an SdkResult's success or failure between start and end banners.
 */
package com.ralvalor.ca.test;

import com.alibaba.fastjson.JSON;
import com.ralvalor.ca.bean.TempParasInfo;
import com.ralvalor.ca.sdk.CmpApi;
import com.ralvalor.ca.sdk.SdkResult;
import com.ralvalor.ca.utils.P10Utils;
import com.ralvalor.ca.utils.RandomUtils;
import com.ralvalor.ca.utils.SdkCertUtils;
import com.ralvalor.ca.utils.SdkFileUtils;
import com.ralvalor.ca.vo.TempInfo;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CmpRaTest {

    protected static final transient Logger logger = Logger.getLogger(CmpRaTest.class);

    final static ASN1ObjectIdentifier smAlgorithm = new ASN1ObjectIdentifier("1.2.156.10197.1");
    /**
     * branch appends arc 501 to the parent identifier, giving 1.2.156.10197.1.501.
     */
    final static ASN1ObjectIdentifier SM3withSM2 = smAlgorithm.branch("501");

    public static void main(String[] args) {
        // BouncyCastle is registered with the JCA before any certificate or P10 parsing below
        // runs.
        Security.addProvider(new BouncyCastleProvider());
        CmpApi cmpApi = null;
        RandomUtils.getUUID();
        String caBaseUrl = "http://203.0.113.10:8080";
        String certStr = SdkFileUtils.readByBytes("F:\\cmp_cert\\root.cer");
        SdkCertUtils.getCertFromStr(certStr);
        String raDN = "CN = gr3gr3egvreg,L = 金水区,L = 郑州市,C = CN";
        String caDN = "CN = grgrgvreg,L = 金水区,L = 郑州市,C = CN";
        String userCertDN = "CN = testuser,L = 光明区,L = 郑州市,C = CN";

        TempInfo tempInfo = new TempInfo();
        tempInfo.setTempNo("temp_no.1");
        List<TempParasInfo> list = new ArrayList<>();
        list.add(new TempParasInfo("身份证号", "412898236482763487264"));
        list.add(new TempParasInfo("税号", "001001002"));
        // Template parameters are stored as a JSON array string of name/value pairs, not as the
        // list itself.
        tempInfo.setTempParas(JSON.toJSONString(list));

        String base64P10 = SdkFileUtils.readByBytes("F:\\cmp_cert\\certreq.p10");
        //获取p10公钥
        try {
            // The encoded key is discarded; a parse failure is only printed, so the run continues.
            P10Utils.p10ToPublicKey(base64P10).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取p10签名算法
        P10Utils.p10ToSignAlgo(base64P10);
        //获取p10签名值
        P10Utils.p10ToSignValue(base64P10);

        // The result is freshly constructed, so the branch below reports its default state.
        SdkResult sdkResult = new SdkResult();

        logger.info("=============撤销证书申请 【开始】===================");
        if (sdkResult.isSuccess()) {
            logger.info("成功结果：sdkResult:" + JSON.toJSONString(sdkResult));
        } else {
            int errCode = sdkResult.getCode();
            Object info = sdkResult.getInfo();
            logger.info("失败结果：errCode:" + errCode + " info:" + info);
        }
        logger.info("=============撤销证书申请 【结束】===================");
    }
}
