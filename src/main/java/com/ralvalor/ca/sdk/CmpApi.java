/*
 * Drives certificate lifecycle requests from an RA to a CA's open API over CMP: issuance, key
 * update, revoke/hold/release and key recovery, followed by confirmation or error reporting. It
 * also offers a set of simple REST queries. Each CMP exchange runs the same path. It fetches a
 * recipient nonce with a GET on /v1/cmp keyed by transId, builds CRMF or revocation content, asks
 * CmpMessageHelper for 16 random bytes as the sender nonce, wraps everything in a PKIMessage and
 * POSTs it to /v1/cmp, then checks the reply header and signature before resolving the body.
 * Issue, update and recovery store their nonces and request id in the cache service under transId,
 * so sendCertConfirmContent and sendErrorMsgContent only work after one of those three with the
 * same transId. The RA signing material is set by the constructor, either as an HSM key index with
 * password or as a raw private key, and both forms are handed to every helper call.
 */
package com.ralvalor.ca.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ralvalor.ca.asn1.NISTObjectIdentifiers;
import com.ralvalor.ca.asn1.RsaObjectIdentifiers;
import com.ralvalor.ca.asn1.SM2ObjectIdentifiers;
import com.ralvalor.ca.bean.BaseCMPInfo;
import com.ralvalor.ca.bean.CertCoreExtendInfoOriginVO;
import com.ralvalor.ca.bean.ExtensionAttr;
import com.ralvalor.ca.cache.RedisClient;
import com.ralvalor.ca.constant.KeyAlgEnum;
import com.ralvalor.ca.constant.SdkConstants;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.helper.CmpMessageHelper;
import com.ralvalor.ca.service.CaSdkRedisCacheManagerService;
import com.ralvalor.ca.service.impl.CaSdkRedisCacheManagerServiceImpl;
import com.ralvalor.ca.utils.ClientHttpUtils;
import com.ralvalor.ca.utils.SdkJsonUtils;
import com.ralvalor.ca.vo.FreeText;
import com.ralvalor.ca.vo.RevokeCertInfo;
import com.ralvalor.ca.vo.TempInfo;
import com.ralvalor.ca.vo.UpdateCertInfo;
import com.ralvalor.pki.apache.client.utils.json.JsonUtils;
import com.ralvalor.pki.core.utils.TimeMonitor;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.CertConfirmContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold one CA endpoint and one RA signing identity; only the constructors assign fields,
 * while the shared cache service carries per-transId state and request ids between calls.
 */
public class CmpApi {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds per-transaction CMP state as JSON keyed by transId and supplies certReqId values;
     * built with its no-argument form or around a supplied RedisClient and expiry value.
     */
    private CaSdkRedisCacheManagerService caSdkRedisCacheManagerService;

    /**
     * ra 服务端对应的密码机的密钥索引
     */
    private int keyIndex;
    /**
     * ra 服务端对应的密码机的密钥索引对应的密码
     */
    private String pwd;
    /**
     * Issuer certificate passed to CmpMessageHelper when building PKIMessages and when checking
     * the CA reply; sendCertConfirmContent uses its own caCert argument instead of this field.
     */
    private X509Certificate caCert;
    /**
     * Certificate chain passed to every ClientHttpUtils.sendApacheClientRequest call for the
     * exchange with the CA.
     */
    private X509Certificate[] caCerts;

    /**
     * RA签名证书序列号
     */
    private String raSignSn;
    /**
     * Host, port and the /ca-openapi context path joined once at construction; each method appends
     * its own endpoint path to it.
     */
    private String caBaseUrl;
    /**
     * Forwarded to every HTTP call; the joined base URL itself carries no scheme.
     */
    private boolean isHttps;
    /**
     * Forwarded together with both key forms to message building, reply checking and every HTTP
     * call.
     */
    private boolean isUseHsm;
    /**
     * Protection algorithm name handed to every HTTP call, including the connectivity test that
     * does not use caBaseUrl.
     */
    private String protectAlgName;
    /**
     * Set only by the byte-array constructors. The index/password constructors leave it null, and
     * the byte-array constructors leave keyIndex at 0 and pwd null, so helpers always receive one
     * filled key form and one empty one.
     */
    private byte[] raSignPriKey;
    /**
     * Context path shared by caBaseUrl and by the URL that sendCaServerMessages builds from its
     * own arguments.
     */
    private static final String CA_OPENAPI_SERVER_NAME = "/ca-openapi";

    /**
     * Uses the HSM key index with its password as the RA signing key and creates the cache service
     * with its no-argument constructor, so no RedisClient is involved.
     */
    public CmpApi(int keyIndex, String pwd,
                  X509Certificate[] caCerts, X509Certificate caCert, String caServiceIp, int caServicePort,
                  String raSignSn, String protectAlgName, boolean isHttps, boolean isUseHsm) {
        this.keyIndex = keyIndex;
        this.pwd = pwd;
        this.caCerts = caCerts;
        this.caCert = caCert;
        // Example: caServiceIp ca-host with port 8443 gives ca-host:8443/ca-openapi, and the CMP
        // calls then target ca-host:8443/ca-openapi/v1/cmp.
        this.caBaseUrl = caServiceIp + ":" + caServicePort + CA_OPENAPI_SERVER_NAME;
        this.raSignSn = raSignSn;
        this.protectAlgName = protectAlgName;
        this.isHttps = isHttps;
        this.isUseHsm = isUseHsm;
        this.caSdkRedisCacheManagerService = new CaSdkRedisCacheManagerServiceImpl();
    }

    /**
     * Same as the first constructor except that the cache service is built around the given
     * RedisClient, with transIdExpireTime passed through to that implementation.
     */
    public CmpApi(int keyIndex, String pwd,
                  X509Certificate[] caCerts, X509Certificate caCert, String caServiceIp, int caServicePort,
                  String raSignSn, String protectAlgName, boolean isHttps, boolean isUseHsm,
                  RedisClient redisClient, int transIdExpireTime) {
        this.keyIndex = keyIndex;
        this.pwd = pwd;
        this.caCerts = caCerts;
        this.caCert = caCert;
        this.caBaseUrl = caServiceIp + ":" + caServicePort + CA_OPENAPI_SERVER_NAME;
        this.raSignSn = raSignSn;
        this.protectAlgName = protectAlgName;
        this.isHttps = isHttps;
        this.isUseHsm = isUseHsm;
        this.caSdkRedisCacheManagerService = new CaSdkRedisCacheManagerServiceImpl(redisClient, transIdExpireTime);
    }

    /**
     * Takes the RA signing key as raw bytes instead of an HSM index; keyIndex and pwd keep their
     * default values and are still passed to helpers next to raSignPriKey.
     */
    public CmpApi(byte[] privateKey, X509Certificate[] caCerts, X509Certificate caCert, String caServiceIp, int caServicePort,
                  String raSignSn, String protectAlgName, boolean isHttps, boolean isUseHsm) {
        this.raSignPriKey = privateKey;
        this.caCerts = caCerts;
        this.caCert = caCert;
        this.caBaseUrl = caServiceIp + ":" + caServicePort + CA_OPENAPI_SERVER_NAME;
        this.raSignSn = raSignSn;
        this.protectAlgName = protectAlgName;
        this.isHttps = isHttps;
        this.isUseHsm = isUseHsm;
        this.caSdkRedisCacheManagerService = new CaSdkRedisCacheManagerServiceImpl();
    }

    /**
     * Raw-key variant that also builds the cache service around the supplied RedisClient and
     * transIdExpireTime.
     */
    public CmpApi(byte[] privateKey, X509Certificate[] caCerts, X509Certificate caCert, String caServiceIp, int caServicePort,
                  String raSignSn, String protectAlgName, boolean isHttps, boolean isUseHsm,
                  RedisClient redisClient, int transIdExpireTime) {
        this.raSignPriKey = privateKey;
        this.caCerts = caCerts;
        this.caCert = caCert;
        this.caBaseUrl = caServiceIp + ":" + caServicePort + CA_OPENAPI_SERVER_NAME;
        this.raSignSn = raSignSn;
        this.protectAlgName = protectAlgName;
        this.isHttps = isHttps;
        this.isUseHsm = isUseHsm;
        this.caSdkRedisCacheManagerService = new CaSdkRedisCacheManagerServiceImpl(redisClient, transIdExpireTime);
    }

    /**
     * Runs a CMP initialization request for a new certificate and returns the resolved certificate
     * data as info, or an error bean. The order matters: validate, fetch the CA nonce, map
     * signAlg, take a certReqId, build one or two CertRequests, draw the sender nonce, cache
     * BaseCMPInfo under transId, sign and POST the PKIMessage, check the reply against the same
     * senderNonce and transId, then resolve the body. The cached entry is what a later
     * sendCertConfirmContent or sendErrorMsgContent for this transId reads back.
     */
    public SdkResult sendIssuerCertReqMessages(Boolean isUKey, int applyUserType, String transId, String raDN, String caDN,
                                               int certValidity, TempInfo tempInfo, String signPubKey, String encPubKey,
                                               String signAlg, String certDN, Integer keyFormat) {
        // Segments are opened with start and closed with stop around the nonce fetch, the message
        // build and the POST; prettyPrint runs only when the whole issuance succeeds.
        TimeMonitor monitor = new TimeMonitor("ra-openApi CmpApi制证");
        logger.info("签发申请 ======== 【开始】申请事务Id为:{} ，用户类型为:{},raDN为:{},caDN为:{},申请有效期为:{},模板信息为:{},签名公钥为:{},加密公钥为:{},申请签名算法为:{},申请证书主体为:{}"
                , transId, applyUserType, raDN, caDN, certValidity, SdkJsonUtils.object2Json(tempInfo), signPubKey, encPubKey, signAlg, certDN);
        SdkResult sdkResult = new SdkResult();

        logger.info("签发申请 ======== 0.参与校验");
        // Only the normal-user and admin types pass; any other value returns
        // APPLY_USER_TYPE_IS_ERROR before anything is sent to the CA.
        if (applyUserType != SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1 && applyUserType != SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.error("=============== 请求用户类型错误");
            sdkResult.setError(ErrorEnum.APPLY_USER_TYPE_IS_ERROR);
            return sdkResult;
        }


        //申请有效期必须大于0
        if (certValidity <= 0) {
            // Zero is refused here as well as negative values, so certValidity 0 returns
            // CERT_VALIDITY_CANNOT_LESS_ZERO; the update flow accepts 0.
            logger.error("=============== 参数中证书有效期不可以小于等于0");
            sdkResult.setError(ErrorEnum.CERT_VALIDITY_CANNOT_LESS_ZERO);
            return sdkResult;
        }

        // tempInfo is tested for null before tempInfo.tempNo is read, which the short-circuit ||
        // guarantees. encPubKey is optional and later decides whether an admin request gets a
        // second certificate. Blank covers null, empty and whitespace-only strings.
        if (tempInfo == null
                || StringUtils.isAnyBlank(transId, raDN, caDN, signPubKey, signAlg, certDN, tempInfo.tempNo)) {
            logger.error("=============== 参数中tempNo,transId,raDN,caDN,signPubKey,protectionAlg,certDN存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }
        String url;


        logger.info("签发申请 ======== 1.向CA获取随机数");
        // The same /v1/cmp path serves the nonce GET and the message POST; the GET carries only
        // transId as a parameter, and the returned bytes become recipNonce.
        url = "/v1/cmp";
        byte[] recipNonce = null;
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("transId", transId);
            monitor.start("请求随机数");
            // A non-success result hands the helper's own error bean back unchanged, while any
            // exception thrown during the call becomes GET_CMP_RANDOM_IS_EXCEPTION.
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, paramMap, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            monitor.stop();
            // The info is cast straight to byte[]; a value of another type throws
            // ClassCastException inside the try and is reported as GET_CMP_RANDOM_IS_EXCEPTION.
            recipNonce = (byte[]) getResult.getInfo();
        } catch (Exception e) {
            logger.error("===============  获取CMP请求随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_CMP_RANDOM_IS_EXCEPTION);
            return sdkResult;
        }

        // 封装PKIMessage消息
        monitor.start("PkiMessage消息封装");
        // A successful GET with no body still stops here, because recipNonce is passed to
        // genPKIMessage and stored in the cache entry that confirmation later reads.
        if (recipNonce == null) {
            logger.error("============== CA返回数据为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        //根据签名算法确认CSR签名算法
        ASN1ObjectIdentifier signAlgIde = null;

        // Names match ignoring case, so sm3withsm2 selects sm2SignWithSm3, and SHA-1withRSA and
        // SHA1withRSA are two spellings of one choice. Any other string ends with
        // CERT_SIGN_ALG_IS_NOT_SUPPORT.
        if ("SM3withSM2".equalsIgnoreCase(signAlg)) {
            signAlgIde = SM2ObjectIdentifiers.sm2SignWithSm3;
        } else if ("SHA-1withRSA".equalsIgnoreCase(signAlg) || "SHA1withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha1WithRSA;
        } else if ("SHA256withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha256WithRSA;
        } else if ("SHA384withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha384WithRSA;
        } else if ("SHA512withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha512WithRSA;
        } else if ("SHA256withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.nistSignAlgorithm;
        } else if ("SHA384withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha384WithECDSA;
        } else if ("SHA512withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha512WithECDSA;
        } else if ("Ed25519".equalsIgnoreCase(signAlg)) {
            signAlgIde = EdECObjectIdentifiers.id_Ed25519;
        } else {
            // This return comes before getIncCaCmpReqId, so a rejected algorithm never asks the
            // cache service for a request id.
            logger.error("===============  证书签名算法不支持:{}", signAlg);
            sdkResult.setError(ErrorEnum.CERT_SIGN_ALG_IS_NOT_SUPPORT);
            return sdkResult;
        }

        //客户端请求id
        long certReqId = caSdkRedisCacheManagerService.getIncCaCmpReqId();
        // Template extensions arrive as a JSON array of ExtensionAttr; only the first entry whose
        // OID equals the privateKeyUsagePeriod extension id is used, and its value must parse as a
        // decimal int.
        String tempParas = tempInfo.getTempParas();
        List<ExtensionAttr> extensionList = JsonUtils.json2Object(tempParas, new TypeReference<List<ExtensionAttr>>() {
        });
        Integer privateKeyValidity = null;
        if (extensionList != null && !extensionList.isEmpty()) {
            // getAttrOid() is the receiver of equals, so every entry in the template list needs a
            // non-null OID.
            List<ExtensionAttr> priKeyList = extensionList.stream().filter(item -> item.getAttrOid().equals(Extension.privateKeyUsagePeriod.getId())).collect(Collectors.toList());
            if (priKeyList != null && !priKeyList.isEmpty()) {
                // Example: an entry with attrValue 365 gives privateKeyValidity 365; with no
                // matching entry it stays null and genCertRequest receives null. A non-numeric
                // value throws NumberFormatException, which no catch in this method handles, so it
                // leaves the method as an exception.
                privateKeyValidity = Integer.parseInt(priKeyList.get(0).getAttrValue());
            }
        }
        logger.info("签发申请 ======== 2.封装CertRequest结构体");
        CertRequest[] certRequests = null;
        // 个人申请
        if (applyUserType == SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1) {
            // Normal users always get exactly one signing request; encPubKey is ignored for them
            // even when supplied.
            certRequests = new CertRequest[1];
            CertRequest certRequest = null;
            try {
                // The first argument is null for signing requests, and only the encryption request
                // passes isUKey. signPubKey is known to be non-blank here, so the Base64 decode
                // always runs, and a decode failure inside the try surfaces as
                // MAKE_CERT_REQUEST_EXCEPTION.
                certRequest = CmpMessageHelper.genCertRequest(null,
                        certValidity, privateKeyValidity, certDN, signPubKey == null ? null : Base64.decode(signPubKey),
                        signAlgIde, certReqId, SdkConstants.CERT_TYPE_SIGN_2);
            } catch (Exception e) {
                logger.error(" ===============  封装【签名】certRequest异常", e);
                sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                return sdkResult;
            }
            certRequests[0] = certRequest;
        } else if (applyUserType == SdkConstants.APPLY_USER_TYPE_ADMIN_2) { // 设备申请
            boolean doubleCertFlag = false;
            if (StringUtils.isNotBlank(encPubKey)) {
                doubleCertFlag = true;
            }
            if (doubleCertFlag) {
                certRequests = new CertRequest[2];
            } else {
                certRequests = new CertRequest[1];
            }
            CertRequest signCertRequest = null;
            try {
                signCertRequest = CmpMessageHelper.genCertRequest(null,
                        certValidity, privateKeyValidity, certDN, signPubKey == null ? null : Base64.decode(signPubKey),
                        signAlgIde, certReqId, SdkConstants.CERT_TYPE_SIGN_2);
            } catch (Exception e) {
                logger.error(" ============= 封装【签名】certRequest异常", e);
                sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                return sdkResult;
            }
            certRequests[0] = signCertRequest;

            if (doubleCertFlag) {
                CertRequest encCertRequest = null;
                try {
                    // The encryption request carries id -1 instead of the counter value, so only
                    // the signing request's certReqId is cached and later confirmed. It reuses
                    // signAlgIde, certDN and both validities, and passes isUKey through even when
                    // it is null.
                    encCertRequest = CmpMessageHelper.genCertRequest(isUKey,
                            certValidity, privateKeyValidity, certDN, Base64.decode(encPubKey),
                            signAlgIde, -1L, SdkConstants.CERT_TYPE_ENC_3);
                } catch (Exception e) {
                    logger.error("============= 封装【加密】certRequest异常", e);
                    sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                    return sdkResult;
                }
                certRequests[1] = encCertRequest;
            }
        }

        logger.info("签发申请 ======== 3.封装CertReqMessages结构体");
        CertReqMessages certReqMessages = null;
        try {
            // The requests are wrapped in array order, signing first and then the optional
            // encryption one, into a CRMF CertReqMessages body.
            certReqMessages = CmpMessageHelper.genCertReqMessages(certRequests);
        } catch (Exception e) {
            logger.error(" ============== 封装certRequestMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        // The 16-byte array only fixes the requested length; it is replaced by whatever
        // genRandomByHsm returns.
        byte[] senderNonce = new byte[16];
        try {
            senderNonce = CmpMessageHelper.genRandomByHsm(senderNonce.length);
        } catch (Exception e) {
            logger.error("============== 通过密码机获取随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_RANDOM_BY_HSM_EXCEPTION);
            return sdkResult;
        }

        // FreeText is serialized with fastjson and handed to genPKIMessage. It carries the user
        // type, template, RA serial and key format, none of which genCertRequest was given.
        FreeText freeText = new FreeText();
        freeText.setApplyUserType(applyUserType);
        freeText.setTempInfo(tempInfo);
        freeText.setRaSignSn(raSignSn);
        freeText.setKeyFormat(keyFormat);

        // Records both nonces, transId and the signing certReqId, with 0 as the last argument. It
        // is written before the POST, so the entry exists even when the request later fails, and
        // sendErrorMsgContent can then use it.
        BaseCMPInfo baseCMPInfo = new BaseCMPInfo(senderNonce, recipNonce,
                transId, certReqId, 0);
        if (logger.isDebugEnabled()) {
            logger.debug("CASDK put transId:[{}] baseCMPInfo:[{}] ", transId, JsonUtils.object2Json(baseCMPInfo));
        }
        // Stored as a JSON string under transId, which sendCertConfirmContent and
        // sendErrorMsgContent parse back into BaseCMPInfo.
        caSdkRedisCacheManagerService.cacheCaSdkCmpInfo(transId, JsonUtils.object2Json(baseCMPInfo));

        logger.info("签发申请 ======== 4.封装PKIMessage结构体");
        PKIMessage pkiMessage = null;
        try {
            // Built as a TYPE_INIT_REQ from the CA nonce and the fresh sender nonce; both key
            // forms and isUseHsm go in, so the helper has whichever signing key the constructor
            // supplied.
            pkiMessage = CmpMessageHelper.genPKIMessage(keyIndex, pwd, raSignPriKey, caCert,
                    raDN, caDN, PKIBody.TYPE_INIT_REQ, recipNonce, senderNonce, transId, certReqMessages, JSON.toJSONString(freeText), isUseHsm);
        } catch (Exception e) {
            logger.error(" =============== 封装PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        // Closes the message-building timer segment that was opened before the nonce check.
        monitor.stop();
        logger.info("签发申请 ======== 5.发送证书申请请求");
        url = "/v1/cmp";
        byte[] pkiInfo = null;
        try {
            monitor.start("向CA发送制证请求");
            // The DER encoding of the PKIMessage is the POST body with content type
            // application/pkixcmp, and the CA's reply bytes come back as info.
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, pkiMessage.getEncoded(), null, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
            monitor.stop();
            pkiInfo = (byte[]) postResult.getInfo();
        } catch (Exception e) {
            logger.error(" ============= 发送Http请求异常", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        // An empty reply is handled like an empty nonce and returns
        // CA_OPEN_API_RETURN_INFO_IS_EMPTY.
        if (pkiInfo == null) {
            logger.info("============== 接收CA返回的数据内容为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        logger.info("签发申请 ======== 6.检查CA返回消息的header和签名信息");
        SdkResult checkHeaderSdkResult;
        try {
            monitor.start("解析CA返回的数据---校验cmpHeader");
            // The reply is checked against raDN, caDN, the senderNonce generated above and
            // transId, with caCert used for the signature. Only NamingException is caught here,
            // and it is reported as CERT_DN_IS_NOT_FORMAT.
            checkHeaderSdkResult = CmpMessageHelper.checkCmpHeaderAndSign(pkiInfo, raDN, caDN, senderNonce, transId, caCert, isUseHsm);
            monitor.stop();
        } catch (NamingException e) {
            logger.error("============= 检查CA返回消息的header和签名信息", e);
            sdkResult.setError(ErrorEnum.CERT_DN_IS_NOT_FORMAT);
            return sdkResult;

        }
        // A failed check returns the checker's own error bean and skips body resolution entirely.
        if (!checkHeaderSdkResult.isSuccess()) {
            sdkResult.setErrorBean(checkHeaderSdkResult.getErrorBean());
            logger.error("签发申请 ======== 6.1 解析CA返回的头和签名错误");
            return sdkResult;
        }

        logger.info("签发申请 ======== 7.获取CA返回的证书信息");
        monitor.start("解析CA返回的数据---处理响应结果(包含验签)");
        // CERT_APPLY_TYPE_ISSUE_1 together with applyUserType selects how the reply body is read.
        // The RA key, serial, HSM settings and cache service are also handed over, and certDN is
        // passed along with them.
        SdkResult resolveCmpRepSdkResult = CmpMessageHelper.resolveVarietyRepMessage(raSignPriKey, caCert, applyUserType, SdkConstants.CERT_APPLY_TYPE_ISSUE_1, pkiInfo,
                transId, certDN, raSignSn, keyIndex, pwd, isUseHsm, caSdkRedisCacheManagerService);
        monitor.stop();
        if (!resolveCmpRepSdkResult.isSuccess()) {
            logger.error("签发申请 ======== 7.1 解析CA返回的消息体错误:{}", JsonUtils.object2Json(resolveCmpRepSdkResult.getErrorBean()));
            sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
            return sdkResult;
        }

        // On success only the resolver's info is copied into the result, with no error bean set.
        sdkResult.setInfo(resolveCmpRepSdkResult.getInfo());
        logger.info("签发申请 ======== 【结束】申请事务Id为：{}", transId);

        // Reached only on this success path; every early return above skips the timing printout.
        monitor.prettyPrint();
        return sdkResult;
    }

    /**
     * Key-update counterpart of the issuance flow, with the same nonce, request, cache, POST and
     * verify sequence. The body type is TYPE_KEY_UPDATE_REQ, the signing key and algorithm come
     * from updateCertInfo, and FreeText also names the certificate being replaced through signSn.
     * No TimeMonitor is used here.
     */
    public SdkResult sendUpdateCertReqMessages(int applyUserType, String transId, String raDN, String caDN,
                                               int certValidity, TempInfo tempInfo, UpdateCertInfo updateCertInfo, String signSn, String certDN, Integer keyFormat) {
        logger.info("更新申请 ======== 【开始】申请事务Id为:{} ，用户类型为:{},raDN为:{},caDN为:{},申请有效期为:{},模板信息为:{},待更新内容为:{},待更新证书签名sn为:{},申请证书主体为:{}"
                , transId, applyUserType, raDN, caDN, certValidity, SdkJsonUtils.object2Json(tempInfo), SdkJsonUtils.object2Json(updateCertInfo), signSn, certDN);
        SdkResult sdkResult = new SdkResult();
        logger.info("更新申请 ======== 0.参与校验");
        if (applyUserType != SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1 && applyUserType != SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.info("请求用户类型错误");
            sdkResult.setError(ErrorEnum.APPLY_USER_TYPE_IS_ERROR);
            return sdkResult;
        }

        //申请有效期不可小于0
        if (certValidity < 0) {
            // Only negative validity is refused, so certValidity 0 reaches genCertRequest here,
            // whereas issuance rejects it.
            logger.info("=============== 参数中证书有效期不可以小于0");
            sdkResult.setError(ErrorEnum.CERT_VALIDITY_CANNOT_LESS_ZERO);
            return sdkResult;
        }

        // updateCertInfo must be present and carry a signAlg, but its signing public key may be
        // absent. signSn is not part of the blank check and only goes into FreeText.
        if (tempInfo == null ||
                updateCertInfo == null ||
                StringUtils.isAnyBlank(transId, raDN, caDN, updateCertInfo.getSignAlg(), certDN, tempInfo.tempNo)) {
            logger.info("=============== 参数中tempNo,transId,raDN,caDN,signAlg,certDN存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }
        String url;

        logger.info("更新申请 ======== 1.向CA获取随机数");
        url = "/v1/cmp";
        byte[] recipNonce = null;
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("transId", transId);
            // Same nonce fetch as issuance. url is set once above and reused unchanged for the
            // POST later.
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, paramMap, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            recipNonce = (byte[]) getResult.getInfo();
        } catch (Exception e) {
            logger.error("===============  获取CMP请求随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_CMP_RANDOM_IS_EXCEPTION);
            return sdkResult;
        }

        if (recipNonce == null) {
            logger.info("============== CA返回数据为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        // A null signing key is not decoded, and genCertRequest then receives null for the public
        // key.
        byte[] signPublicKey = null;
        if (updateCertInfo != null) {
            signPublicKey = updateCertInfo.getSignPublicKey() == null ? null : Base64.decode(updateCertInfo.getSignPublicKey());
        }
        String signAlg = updateCertInfo.getSignAlg();
        // keyAlg is derived alongside the OID and only drives the single-or-dual decision for
        // admins. For example, SHA384withECDSA gives sha384WithECDSA with keyAlg NISTP256, as the
        // other two ECDSA names do, and Ed25519 gives Ed25519.
        String keyAlg = null;
        ASN1ObjectIdentifier signAlgIde = null;

        if ("SM3withSM2".equalsIgnoreCase(signAlg)) {
            signAlgIde = SM2ObjectIdentifiers.sm2SignWithSm3;
            keyAlg = "SM2";
        } else if ("SHA-1withRSA".equalsIgnoreCase(signAlg) || "SHA1withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha1WithRSA;
            keyAlg = "RSA";
        } else if ("SHA256withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha256WithRSA;
            keyAlg = "RSA";
        } else if ("SHA384withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha384WithRSA;
            keyAlg = "RSA";
        } else if ("SHA512withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha512WithRSA;
            keyAlg = "RSA";
        } else if ("SHA256withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.nistSignAlgorithm;
            keyAlg = "NISTP256";
        } else if ("SHA384withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha384WithECDSA;
            keyAlg = "NISTP256";
        } else if ("SHA512withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha512WithECDSA;
            keyAlg = "NISTP256";
        } else if ("Ed25519".equalsIgnoreCase(signAlg)) {
            signAlgIde = EdECObjectIdentifiers.id_Ed25519;
            keyAlg = "Ed25519";
        } else {
            logger.info("===============  证书签名算法不支持：{}", signAlg);
            sdkResult.setError(ErrorEnum.CERT_SIGN_ALG_IS_NOT_SUPPORT);
            return sdkResult;
        }
        //客户端请求id
        long certReqId = caSdkRedisCacheManagerService.getIncCaCmpReqId();

        // Same privateKeyUsagePeriod lookup as in issuance. The first matching template entry's
        // value becomes the private-key validity, and a non-numeric value escapes as
        // NumberFormatException.
        String tempParas = tempInfo.getTempParas();
        List<ExtensionAttr> extensionList = JsonUtils.json2Object(tempParas, new TypeReference<List<ExtensionAttr>>() {
        });
        Integer privateKeyValidity = null;
        if (extensionList != null && !extensionList.isEmpty()) {
            List<ExtensionAttr> priKeyList = extensionList.stream().filter(item -> item.getAttrOid().equals(Extension.privateKeyUsagePeriod.getId())).collect(Collectors.toList());
            if (priKeyList != null && !priKeyList.isEmpty()) {
                privateKeyValidity = Integer.parseInt(priKeyList.get(0).getAttrValue());
            }
        }
        logger.info("更新申请 ======== 2.封装CertRequset结构体");
        CertRequest[] certRequests = null;
        // 个人更新
        if (applyUserType == SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1) {
            // Normal users always update only the signing certificate.
            certRequests = new CertRequest[1];
            CertRequest certRequest = null;
            try {
                certRequest = CmpMessageHelper.genCertRequest(null,
                        certValidity, privateKeyValidity, certDN, signPublicKey,
                        signAlgIde, certReqId, SdkConstants.CERT_TYPE_SIGN_2);
            } catch (Exception e) {
                logger.error(" ================= 封装【签名】certRequest异常", e);
                sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                return sdkResult;
            }
            certRequests[0] = certRequest;
        } else if (applyUserType == SdkConstants.APPLY_USER_TYPE_ADMIN_2) { // 设备更新
            //根据keyAlg判断单证书还是双证书，keyAlg为ECC时只更新签名证书
            if (!KeyAlgEnum.ECC.getDesc().equalsIgnoreCase(keyAlg)) {
                // Admin updates get a second, encryption request unless keyAlg equals
                // KeyAlgEnum.ECC's description, ignoring case. keyAlg here only ever holds SM2,
                // RSA, NISTP256 or Ed25519. The same test is repeated below to fill index 1.
                certRequests = new CertRequest[2];
            } else {
                certRequests = new CertRequest[1];
            }
            CertRequest signCertRequest = null;
            try {
                signCertRequest = CmpMessageHelper.genCertRequest(null,
                        certValidity, privateKeyValidity, certDN, signPublicKey,
                        signAlgIde, certReqId, SdkConstants.CERT_TYPE_SIGN_2);
            } catch (Exception e) {
                logger.error(" ================ 封装【签名】certRequest异常", e);
                sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                return sdkResult;
            }
            certRequests[0] = signCertRequest;

            if (!KeyAlgEnum.ECC.getDesc().equalsIgnoreCase(keyAlg)) {
                CertRequest encCertRequest = null;
                try {
                    // Unlike issuance, a blank encryption key does not drop the second request; it
                    // is passed to genCertRequest as null. This request again uses id -1, with
                    // updateCertInfo.isUseUKey() as its first argument.
                    byte[] encPublicKey = StringUtils.isBlank(updateCertInfo.getEncPublicKey()) ? null : Base64.decode(updateCertInfo.getEncPublicKey());
                    encCertRequest = CmpMessageHelper.genCertRequest(updateCertInfo.isUseUKey(),
                            certValidity, privateKeyValidity, certDN, encPublicKey,
                            signAlgIde, -1L, SdkConstants.CERT_TYPE_ENC_3);
                } catch (Exception e) {
                    logger.error(" ============== 封装【加密】certRequest异常", e);
                    sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
                    return sdkResult;
                }
                certRequests[1] = encCertRequest;
            }
        }

        logger.info("更新申请 ======== 3.封装CertReqMessages结构体");
        CertReqMessages certReqMessages = null;
        try {
            certReqMessages = CmpMessageHelper.genCertReqMessages(certRequests);
        } catch (Exception e) {
            logger.error("封装certRequestMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        byte[] senderNonce = new byte[16];
        try {
            senderNonce = CmpMessageHelper.genRandomByHsm(senderNonce.length);
        } catch (Exception e) {
            logger.error(" ============== 通过密码机获取随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_RANDOM_BY_HSM_EXCEPTION);
            return sdkResult;
        }

        FreeText freeText = new FreeText();
        freeText.setApplyUserType(applyUserType);
        freeText.setTempInfo(tempInfo);
        // signSn identifies the certificate being updated and is sent only inside FreeText.
        freeText.setSignSn(signSn);
        freeText.setRaSignSn(raSignSn);
        freeText.setKeyFormat(keyFormat);

        // Cached before the POST exactly as in issuance, so confirmation and error reporting for
        // this transId reuse these nonces and this request id.
        BaseCMPInfo baseCMPInfo = new BaseCMPInfo(senderNonce, recipNonce,
                transId, certReqId, 0);
        if (logger.isDebugEnabled()) {
            logger.debug("CASDK put transId:[{}] baseCMPInfo:[{}]", transId, JsonUtils.object2Json(baseCMPInfo));
        }
        caSdkRedisCacheManagerService.cacheCaSdkCmpInfo(transId, JsonUtils.object2Json(baseCMPInfo));

        logger.info("更新申请 ======== 4.封装PKIMessage结构体");
        PKIMessage pkiMessage = null;
        try {
            // Built as TYPE_KEY_UPDATE_REQ from the same nonces that were just cached.
            pkiMessage = CmpMessageHelper.genPKIMessage(keyIndex, pwd, raSignPriKey, caCert,
                    raDN, caDN, PKIBody.TYPE_KEY_UPDATE_REQ, recipNonce, senderNonce, transId, certReqMessages, JSON.toJSONString(freeText), isUseHsm);
        } catch (Exception e) {
            logger.error(" =============== 封装PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        logger.info("更新申请 ======== 5.发送证书更新请求");
        byte[] pkiInfo = null;
        try {
            // url still holds /v1/cmp from the nonce step.
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, pkiMessage.getEncoded(), null, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
            pkiInfo = (byte[]) postResult.getInfo();
        } catch (Exception e) {
            logger.error("============= 发送Http请求异常", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        if (pkiInfo == null) {
            logger.info("============== 接收CA返回的数据内容为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        logger.info("更新申请 ======== 6.检查CA返回消息的header和签名信息");
        SdkResult checkHeaderSdkResult;
        try {
            checkHeaderSdkResult = CmpMessageHelper.checkCmpHeaderAndSign(pkiInfo, raDN, caDN, senderNonce, transId, caCert, isUseHsm);
        } catch (NamingException e) {
            logger.error("============= 检查CA返回消息的header和签名信息", e);
            sdkResult.setError(ErrorEnum.CERT_DN_IS_NOT_FORMAT);
            return sdkResult;
        }
        if (!checkHeaderSdkResult.isSuccess()) {
            logger.info("更新申请 ======== 6.1 解析CA返回的头和签名错误");
            sdkResult.setErrorBean(checkHeaderSdkResult.getErrorBean());
            return sdkResult;
        }

        logger.info("更新申请 ======== 7.获取CA返回body中的更新后的证书信息");
        // CERT_APPLY_TYPE_UPDATE_2 tells the resolver that this reply answers an update; a failure
        // returns the resolver's error bean unchanged.
        SdkResult resolveCmpRepSdkResult = CmpMessageHelper.resolveVarietyRepMessage(raSignPriKey, caCert, applyUserType, SdkConstants.CERT_APPLY_TYPE_UPDATE_2, pkiInfo, transId, certDN, raSignSn, keyIndex, pwd, isUseHsm, caSdkRedisCacheManagerService);
        if (!resolveCmpRepSdkResult.isSuccess()) {
            logger.info("更新申请 ======== 7.1 解析CA返回的消息体错误");
            sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
            return sdkResult;
        }

        sdkResult.setInfo(resolveCmpRepSdkResult.getInfo());
        logger.info("更新申请 ======== 【结束】申请事务Id为：{}", transId);
        return sdkResult;
    }

    /**
     * Sends one revocation-style request whose meaning comes from revokeType: the hold value
     * freezes, the remove-from-CRL value unfreezes, and any other value revokes. No CertRequest,
     * certReqId or template is involved. The reply goes through the same header check and resolver
     * as the other flows, and a certificate already in the target state is not reported as an
     * error.
     */
    public SdkResult sendRevokeCertReqMessages(int applyUserType, String transId, String raDN, String caDN, String signSn,
                                               String userCertDN, int revokeType, String revokeReason) {
        logger.info("撤销/冻结/解冻申请 ======== 【开始】申请事务Id为:{},用户类型为:{},raDN为:{},caDN为:{},待撤销签名证书sn为:{},待撤销证书主体为:{},撤销类型为:{},撤销原因为:{}"
                , transId, applyUserType, raDN, caDN, signSn, userCertDN, revokeType, revokeReason);
        SdkResult sdkResult = new SdkResult();
        logger.info("撤销/冻结/解冻申请 ======== 0.参与校验");
        if (applyUserType != SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1 && applyUserType != SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.info("=============== 请求用户类型错误");
            sdkResult.setError(ErrorEnum.APPLY_USER_TYPE_IS_ERROR);
            return sdkResult;
        }

        // userCertDN and revokeReason are not required; userCertDN goes to genRevReqContent and to
        // the resolver as given.
        if (StringUtils.isAnyBlank(transId, raDN, caDN, signSn)) {
            logger.info("=============== 参数中transId,raDN,caDN,signSn存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }

        String url = "/v1/cmp";
        logger.info("撤销/冻结/解冻申请 ======== 1.向CA获取随机数");
        byte[] recipNonce = null;
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("transId", transId);
            // The returned info becomes recipNonce and is passed to genPKIMessage as it is.
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, paramMap, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            recipNonce = (byte[]) getResult.getInfo();
        } catch (Exception e) {
            logger.error("===============  获取CMP请求随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_CMP_RANDOM_IS_EXCEPTION);
            return sdkResult;
        }

        logger.info("撤销/冻结/解冻申请 ======== 2.封装RevReqContent结构体");
        RevReqContent revReqContent = null;
        try {
            // The revocation entry is built from caDN, the subject DN and the signing certificate
            // serial signSn.
            revReqContent = CmpMessageHelper.genRevReqContent(caDN, userCertDN, signSn);
        } catch (Exception e) {
            logger.error("封装RevReqContent异常", e);
            sdkResult.setError(ErrorEnum.MAKE_REV_REQ_CONTENT_EXCEPTION);
            return sdkResult;
        }

        byte[] senderNonce = new byte[16];
        try {
            senderNonce = CmpMessageHelper.genRandomByHsm(senderNonce.length);
        } catch (Exception e) {
            logger.error(" ============== 通过密码机获取随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_RANDOM_BY_HSM_EXCEPTION);
            return sdkResult;
        }

        FreeText freeText = new FreeText();
        freeText.setApplyUserType(applyUserType);
        // revokeType and revokeReason travel only in FreeText as RevokeCertInfo; genRevReqContent
        // is called without them.
        freeText.setRevokeCertInfo(new RevokeCertInfo(revokeType, revokeReason));
        freeText.setRaSignSn(raSignSn);

        logger.info("撤销/冻结/解冻申请 ======== 3.封装PkiMessage结构体");
        PKIMessage pkiMessage = null;
        try {
            // TYPE_REVOCATION_REQ body. The HSM sender nonce generated above is still used later
            // to check the CA reply.
            pkiMessage = CmpMessageHelper.genPKIMessage(keyIndex, pwd, raSignPriKey, caCert,
                    raDN, caDN, PKIBody.TYPE_REVOCATION_REQ, recipNonce, senderNonce, transId, revReqContent, JSON.toJSONString(freeText), isUseHsm);
        } catch (Exception e) {
            logger.error("封装PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        logger.info("撤销/冻结/解冻申请 ======== 4.发送证书撤销请求");
        byte[] pkiInfo = null;
        try {
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, pkiMessage.getEncoded(), null, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
            pkiInfo = (byte[]) postResult.getInfo();
        } catch (Exception e) {
            logger.error("============= 发送Http请求异常", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        if (pkiInfo == null) {
            logger.info("============== 接收CA返回的数据内容为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        logger.info("撤销/冻结/解冻申请 ======== 5.检查CA返回消息的header和签名信息");
        SdkResult checkHeaderSdkResult;
        try {
            checkHeaderSdkResult = CmpMessageHelper.checkCmpHeaderAndSign(pkiInfo, raDN, caDN, senderNonce, transId, caCert, isUseHsm);
        } catch (NamingException e) {
            logger.error(" ============= 检查CA返回消息的header和签名信息", e);
            sdkResult.setError(ErrorEnum.CERT_DN_IS_NOT_FORMAT);
            return sdkResult;
        }
        if (!checkHeaderSdkResult.isSuccess()) {
            logger.info("撤销/冻结/解冻申请 ======== 5.1 解析CA返回的头和签名错误");
            sdkResult.setErrorBean(checkHeaderSdkResult.getErrorBean());
            return sdkResult;
        }

        logger.info("撤销/冻结/解冻申请 ======== 6.获取CA返回body中的撤销后的信息");
        // CERT_APPLY_TYPE_REVOKE_3 selects revocation handling, and userCertDN takes the place
        // that certDN has in the other flows.
        SdkResult resolveCmpRepSdkResult = CmpMessageHelper.resolveVarietyRepMessage(raSignPriKey, caCert, applyUserType,
                SdkConstants.CERT_APPLY_TYPE_REVOKE_3, pkiInfo, transId, userCertDN, raSignSn, keyIndex, pwd, isUseHsm, caSdkRedisCacheManagerService);
        // A failed resolution is not always an error. For example, a hold request answered with
        // RA_CERT_ISSUE_STATUS_FROZEND leaves no error bean set, so the caller sees success. The
        // same holds for remove-from-CRL with RA_CERT_ISSUE_STATUE_NORMAL and for any other type
        // with RA_CERT_ISSUE_STATUS_REVOKED. Each branch reads getErrorBean(), so a failed result
        // must carry one.
        if (!resolveCmpRepSdkResult.isSuccess()) {

            //冻结：证书已处于冻结状态时不视为错误
            if (revokeType == SdkConstants.REV_REASON_CERTIFICATE_HOLD_6) {
                if (ErrorEnum.RA_CERT_ISSUE_STATUS_FROZEND.code == resolveCmpRepSdkResult.getErrorBean().getErrCode()) {
                    logger.info("冻结申请 ======== RA申请撤销的证书已被冻结");
                } else {
                    logger.info("冻结申请 ======== 6.1 解析CA返回的消息体错误");
                    sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
                }

                //解冻：证书已处于正常状态时不视为错误
            } else if (revokeType == SdkConstants.REV_REASON_REMOVE_FROM_CRL_8) {
                if (ErrorEnum.RA_CERT_ISSUE_STATUE_NORMAL.code == resolveCmpRepSdkResult.getErrorBean().getErrCode()) {
                    logger.info("解冻申请 ======== RA申请撤销的证书已被解冻");
                } else {
                    logger.info("解冻申请 ======== 6.1 解析CA返回的消息体错误");
                    sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
                }

                //撤销：证书已处于撤销状态时不视为错误
            } else if (ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED.code == resolveCmpRepSdkResult.getErrorBean().getErrCode()) {
                logger.info("撤销申请 ======== RA申请撤销的证书已被撤销");
            } else {
                logger.info("撤销申请 ======== 6.1 解析CA返回的消息体错误");
                sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
            }

            // The resolver's info is copied even when an error bean was set, so a failing result
            // may carry both.
            sdkResult.setInfo(resolveCmpRepSdkResult.getInfo());
            logger.info("撤销/冻结/解冻申请 ======== 【结束】申请事务Id为：{}", transId);
            return sdkResult;
        }

        sdkResult.setInfo(resolveCmpRepSdkResult.getInfo());
        logger.info("撤销/冻结/解冻申请 ======== 【结束】申请事务Id为：{}", transId);
        return sdkResult;
    }

    /**
     * Key-recovery request for a single signing certificate identified by recoverySignCertSn. It
     * follows the issuance sequence with body type TYPE_KEY_RECOVERY_REQ but takes no user type,
     * template or validity. genCertRequest gets validity 0 and a null private-key validity, and
     * the resolver is told the user type is normal.
     */
    public SdkResult sendRecoveryCertReqMessages(String transId, String raDN, String caDN, String signPubKey, String signAlg, String certDN,
                                                 String recoverySignCertSn, Integer keyFormat) {

        logger.info("恢复申请 ======== 【开始】申请事务Id为:{},raDN为:{},caDN为:{},签名公钥为:{},签名算法为:{},申请证书主体为:{},待恢复的签名证书sn:{}"
                , transId, raDN, caDN, signPubKey, signAlg, certDN, recoverySignCertSn);
        SdkResult sdkResult = new SdkResult();
        logger.info("恢复申请 ======== 0.参与校验");
        // signPubKey is required here; recoverySignCertSn and keyFormat may be blank or null
        // because they only go into FreeText.
        if (StringUtils.isAnyBlank(transId, raDN, caDN, signPubKey, signAlg, certDN)) {
            logger.info("=============== 参数中transId,raDN,caDN,signPubKey,signAlg,certDN存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }

        logger.info("恢复申请 ======== 1.向CA获取随机数");
        String url = "/v1/cmp";
        byte[] recipNonce = null;
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("transId", transId);
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null,
                    paramMap, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            recipNonce = (byte[]) getResult.getInfo();
        } catch (Exception e) {
            logger.error("===============  获取CMP请求随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_CMP_RANDOM_IS_EXCEPTION);
            return sdkResult;
        }

        if (recipNonce == null) {
            logger.info("============== CA返回数据为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        //根据签名算法确认CSR签名算法
        ASN1ObjectIdentifier signAlgIde = null;

        // Accepts the same algorithm names as issuance except Ed25519, which falls through to
        // CERT_SIGN_ALG_IS_NOT_SUPPORT in this flow.
        if ("SM3withSM2".equalsIgnoreCase(signAlg)) {
            signAlgIde = SM2ObjectIdentifiers.sm2SignWithSm3;
        } else if ("SHA-1withRSA".equalsIgnoreCase(signAlg) || "SHA1withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha1WithRSA;
        } else if ("SHA256withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha256WithRSA;
        } else if ("SHA384withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha384WithRSA;
        } else if ("SHA512withRSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = RsaObjectIdentifiers.sha512WithRSA;
        } else if ("SHA256withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.nistSignAlgorithm;
        } else if ("SHA384withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha384WithECDSA;
        } else if ("SHA512withECDSA".equalsIgnoreCase(signAlg)) {
            signAlgIde = NISTObjectIdentifiers.sha512WithECDSA;
        } else {
            logger.error("===============  证书签名算法不支持:{}", signAlg);
            sdkResult.setError(ErrorEnum.CERT_SIGN_ALG_IS_NOT_SUPPORT);
            return sdkResult;
        }

        //客户端请求id
        long certReqId = caSdkRedisCacheManagerService.getIncCaCmpReqId();
        logger.info("恢复申请 ======== 2.封装CertRequest结构体");
        // Always exactly one signing request, carrying the certReqId from the cache service.
        CertRequest[] certRequests = new CertRequest[1];
        CertRequest certRequest = null;

        try {
            certRequest = CmpMessageHelper.genCertRequest(null,
                    0, null, certDN, signPubKey == null ? null : Base64.decode(signPubKey),
                    signAlgIde, certReqId, SdkConstants.CERT_TYPE_SIGN_2);
        } catch (Exception e) {
            logger.error(" ===============  封装【签名】certRequest异常", e);
            sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_EXCEPTION);
            return sdkResult;
        }
        certRequests[0] = certRequest;

        logger.info("恢复申请 ======== 3.封装CertReqMessages结构体");
        CertReqMessages certReqMessages = null;
        try {
            certReqMessages = CmpMessageHelper.genCertReqMessages(certRequests);
        } catch (Exception e) {
            logger.error(" ============== 封装certRequestMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_CERT_REQUEST_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        byte[] senderNonce = new byte[16];
        try {
            senderNonce = CmpMessageHelper.genRandomByHsm(senderNonce.length);
        } catch (Exception e) {
            logger.error(" ============== 通过密码机获取随机数异常", e);
            sdkResult.setError(ErrorEnum.GET_RANDOM_BY_HSM_EXCEPTION);
            return sdkResult;
        }

        // No applyUserType or template is set on this FreeText; signSn carries the serial of the
        // certificate to recover.
        FreeText freeText = new FreeText();
        freeText.setRaSignSn(raSignSn);
        freeText.setSignSn(recoverySignCertSn);
        freeText.setKeyFormat(keyFormat);

        // Cached under transId before the POST, so a recovery can be confirmed or rejected the
        // same way as an issuance.
        BaseCMPInfo baseCMPInfo = new BaseCMPInfo(senderNonce, recipNonce,
                transId, certReqId, 0);
        if (logger.isDebugEnabled()) {
            logger.debug("CASDK put transId:[{}] baseCMPInfo:[{}]", transId, JsonUtils.object2Json(baseCMPInfo));
        }
        caSdkRedisCacheManagerService.cacheCaSdkCmpInfo(transId, JsonUtils.object2Json(baseCMPInfo));

        logger.info("恢复申请 ======== 4.封装PKIMessage结构体");
        PKIMessage pkiMessage = null;
        try {
            pkiMessage = CmpMessageHelper.genPKIMessage(keyIndex, pwd, raSignPriKey, caCert,
                    raDN, caDN, PKIBody.TYPE_KEY_RECOVERY_REQ, recipNonce, senderNonce, transId, certReqMessages, JSON.toJSONString(freeText), isUseHsm);
        } catch (Exception e) {
            logger.error(" =============== 封装PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        logger.info("恢复申请 ======== 5.发送证书恢复申请请求");
        // Assigning the same path again keeps the POST on /v1/cmp.
        url = "/v1/cmp";
        byte[] pkiInfo = null;
        try {
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, pkiMessage.getEncoded(), null, caBaseUrl + url, "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
            pkiInfo = (byte[]) postResult.getInfo();
        } catch (Exception e) {
            logger.error(" ============= 发送Http请求异常", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        if (pkiInfo == null) {
            logger.info("============== 接收CA返回的数据内容为空");
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_INFO_IS_EMPTY);
            return sdkResult;
        }

        logger.info("恢复申请 ======== 6.检查CA返回消息的header和签名信息");
        SdkResult checkHeaderSdkResult;
        try {
            checkHeaderSdkResult = CmpMessageHelper.checkCmpHeaderAndSign(pkiInfo, raDN, caDN, senderNonce, transId, caCert, isUseHsm);
        } catch (NamingException e) {
            logger.error(" ============= 检查CA返回消息的header和签名信息", e);
            sdkResult.setError(ErrorEnum.CERT_DN_IS_NOT_FORMAT);
            return sdkResult;
        }
        if (!checkHeaderSdkResult.isSuccess()) {
            logger.info("恢复申请 ======== 6.1 解析CA返回的头和签名错误");
            sdkResult.setErrorBean(checkHeaderSdkResult.getErrorBean());
            return sdkResult;
        }

        logger.info("恢复申请 ======== 7.获取CA返回的证书信息");
        // APPLY_USER_TYPE_NORMAL_USER_1 is passed as a constant since this method has no user-type
        // parameter; CERT_APPLY_TYPE_RECOVERY_4 selects recovery handling.
        SdkResult resolveCmpRepSdkResult = CmpMessageHelper.resolveVarietyRepMessage(raSignPriKey, caCert, SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1,
                SdkConstants.CERT_APPLY_TYPE_RECOVERY_4, pkiInfo, transId, certDN, raSignSn, keyIndex, pwd, isUseHsm, caSdkRedisCacheManagerService);
        if (!resolveCmpRepSdkResult.isSuccess()) {
            logger.info("恢复申请 ======== 7.1 解析CA返回的消息体错误");
            sdkResult.setErrorBean(resolveCmpRepSdkResult.getErrorBean());
            return sdkResult;
        }

        sdkResult.setInfo(resolveCmpRepSdkResult.getInfo());
        logger.info("恢复申请 ======== 【结束】申请事务Id为：{}", transId);
        return sdkResult;
    }

    /**
     * Sends the CMP certConfirm for an issue, update or recovery reply. It reuses the nonces and
     * request id cached for transId instead of fetching a new CA nonce. The caCert argument
     * shadows the field, so the certificate given here, not the constructor's, reaches
     * genPKIMessage.
     */
    public SdkResult sendCertConfirmContent(int applyUserType, String transId, String raDN, String caDN, X509Certificate caCert) {
        logger.info("发送证书 签发和更新的 确认消息 ======== 【开始】申请事务Id为：{} ", transId);
        SdkResult sdkResult = new SdkResult();

        if (applyUserType != SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1 && applyUserType != SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.info(" ================ 请求用户类型错误");
            sdkResult.setError(ErrorEnum.APPLY_USER_TYPE_IS_ERROR);
            return sdkResult;
        }

        // caDN is listed twice, so only transId, raDN and caDN are checked; a null caCert argument
        // is not caught here.
        if (StringUtils.isAnyBlank(transId, raDN, caDN, caDN)) {
            logger.info("=============== 参数中transId,raDN,caDN,caDN存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }

        String url = "/v1/cmp";

        // Confirmation depends on the state cached by an earlier issue, update or recovery call
        // with the same transId. Revocation never caches, so a confirmation for a revocation
        // transId ends here with LOCAL_CMP_CACHE_IS_EMPTY. The entry stays until the CA takes the
        // confirmation, so a failed one can be sent again.
        String cmpInfo = caSdkRedisCacheManagerService.getCaSdkCmpInfo(transId);
        if (cmpInfo == null) {
            sdkResult.setError(ErrorEnum.LOCAL_CMP_CACHE_IS_EMPTY);
            return sdkResult;
        }
        // A cached string that does not parse into BaseCMPInfo returns
        // CANNOT_GET_TRANS_ID_FORM_LOCAL_CACHE, a different code from the one for an absent entry.
        BaseCMPInfo baseCMPInfo = JsonUtils.json2Object(cmpInfo, BaseCMPInfo.class);
        if (baseCMPInfo == null) {
            logger.error(" ================== 未找到RA发从的该transId:[{}]", transId);
            if (logger.isDebugEnabled()) {
                logger.debug(" =================== baseCMPInfo:[{}]", SdkJsonUtils.object2Json(baseCMPInfo));
            }
            sdkResult.setError(ErrorEnum.CANNOT_GET_TRANS_ID_FORM_LOCAL_CACHE);
            return sdkResult;
        }

        // These are the nonces of the earlier request: recipNonce is the one the CA returned for
        // it and senderNonce the one generated then, so no new GET or random bytes are needed.
        byte[] recipNonce = baseCMPInfo.getRecipientNonce();
        byte[] senderNonce = baseCMPInfo.getSenderNonce();
        long certReqId = baseCMPInfo.getRequestId();

        logger.info("发送证书 签发和更新的 确认消息 ======== 1.封装CertConfirmContent结构体");
        CertConfirmContent certConfirmContent = null;
        try {
            // The confirmation names transId and the signing request's certReqId; the -1 id used
            // for encryption requests is never passed here.
            certConfirmContent = CmpMessageHelper.genCertConfirmContent(transId, certReqId);
        } catch (Exception e) {
            logger.info("封装CertConfirmContent异常", e);
            sdkResult.setError(ErrorEnum.MAKE_CERT_CONFIRM_CONTENT_EXCEPTION);
            return sdkResult;
        }

        // Only the user type and RA serial go into this FreeText, which is serialized with
        // SdkJsonUtils rather than fastjson.
        FreeText freeText = new FreeText();
        freeText.setApplyUserType(applyUserType);
        freeText.setRaSignSn(raSignSn);


        logger.info("发送证书 签发和更新的 确认消息 ======== 2.封装PkiMessage结构体");
        PKIMessage certConfirmPKIMessage = null;
        try {
            // TYPE_CERT_CONFIRM body built with the configured RA key forms and the caCert
            // argument.
            certConfirmPKIMessage = CmpMessageHelper.genPKIMessage(keyIndex, pwd, raSignPriKey, caCert,
                    raDN, caDN, PKIBody.TYPE_CERT_CONFIRM, recipNonce, senderNonce, transId, certConfirmContent, SdkJsonUtils.object2Json(freeText), isUseHsm);
        } catch (Exception e) {
            logger.info("封装PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }

        logger.info("发送证书 签发和更新的 确认消息 ======== 3.发送证书证书确认消息");

        try {
            // Only the transport result is inspected: the reply body is not checked for header,
            // signature or status, and success returns a result with no info.
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, certConfirmPKIMessage.getEncoded(), null, caBaseUrl + url,
                    "application/pkixcmp", raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
        } catch (Exception e) {
            logger.info(" ============= 发送Http请求异常", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("sendCertConfirmContent.sendCmpHttpPost.result>>>>[{}]", SdkJsonUtils.object2Json(sdkResult));
        }
        //成功后
        caSdkRedisCacheManagerService.removeCaSdkCmpInfo(transId);
        // Reached only after a successful POST and the removal of the entry, so a second
        // confirmation for the same transId ends with LOCAL_CMP_CACHE_IS_EMPTY.
        logger.info("发送证书 签发和更新的 确认消息 ========  【结束】申请事务Id为：{}", transId);
        return sdkResult;
    }

    //发送错误消息
    public SdkResult sendErrorMsgContent(int applyUserType, String transId, String raDN, String caDN, int errorCode, String errorMsg) {
        // Reports a failure to the CA as a CMP error message for an earlier issue, update or
        // recovery transId. The cache entry is removed before sending, so the transaction cannot
        // be confirmed afterwards, whatever the send result.
        logger.info("发送错误消息 ======== 【开始】申请事务Id为：{}", transId);
        SdkResult sdkResult = new SdkResult();

        logger.info("发送错误消息 ======== 参与校验");
        if (applyUserType != SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1 && applyUserType != SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.info("请求用户类型错误");
            sdkResult.setError(ErrorEnum.APPLY_USER_TYPE_IS_ERROR);
            return sdkResult;
        }

        // Only transId, raDN and caDN are required; errorMsg and errorCode are passed on
        // unchecked.
        if (StringUtils.isAnyBlank(transId, raDN, caDN)) {
            logger.info("=============== 参数中transId,raDN,caDN存在空值");
            sdkResult.setError(ErrorEnum.MISSING_REQUIRED_PARAMETERS);
            return sdkResult;
        }

        // The return value of removeCaSdkCmpInfo is used as the cached entry. Null, for example
        // for a revocation or an already confirmed transId, ends with LOCAL_CMP_CACHE_IS_EMPTY.
        String cmpInfo = caSdkRedisCacheManagerService.removeCaSdkCmpInfo(transId);
        if (cmpInfo == null) {
            logger.info("本地缓存数据为空");
            sdkResult.setError(ErrorEnum.LOCAL_CMP_CACHE_IS_EMPTY);
            return sdkResult;
        }

        // A null parse returns CANNOT_GET_TRANS_ID_FORM_LOCAL_CACHE after the entry has already
        // been removed.
        BaseCMPInfo baseCMPInfo = JsonUtils.json2Object(cmpInfo, BaseCMPInfo.class);
        if (baseCMPInfo == null) {
            logger.info(" ================== 未找到RA发从的该transId:{}", transId);
            sdkResult.setError(ErrorEnum.CANNOT_GET_TRANS_ID_FORM_LOCAL_CACHE);
            return sdkResult;
        }

        // The nonces of the earlier request are reused; the cached certReqId plays no part in the
        // error message.
        byte[] recipNonce = baseCMPInfo.getRecipientNonce();
        byte[] senderNonce = baseCMPInfo.getSenderNonce();

        String url = "/v1/cmp";
        // genErrorPKIMsg is given the signing keys, chain, serial and the full /v1/cmp URL along
        // with the message fields, so building and sending both happen inside that call.
        SdkResult errorResult = CmpMessageHelper.genErrorPKIMsg(keyIndex, pwd, raSignPriKey, caCert, caCerts, raSignSn,
                applyUserType,
                errorMsg, errorCode, raDN, caDN,
                recipNonce, senderNonce, transId, caBaseUrl + url, protectAlgName, isHttps, isUseHsm);
        // Only the error bean is copied; on success the returned result is empty, and any info
        // from the helper is dropped.
        if (!errorResult.isSuccess()) {
            sdkResult.setErrorBean(errorResult.getErrorBean());
        }
        caSdkRedisCacheManagerService.removeCaSdkCmpInfo(transId);
        logger.info("发送错误消息 ======== 【结束】申请事务Id为:{}", transId);
        return sdkResult;
    }

    /**
     * 获取用户CA证书文件的失效时间
     *
     * @param caId
     * @return
     */
    public SdkResult getUserCACertFileTime(Long caId) {
        // Plain GET with a null content type and no query parameters; the RA signing settings are
        // still passed to the HTTP helper.
        String url;
        SdkResult sdkResult = new SdkResult();

        // caId is appended as text, so a null caId becomes the path segment null.
        url = "/v1/api/userCAFileTime/" + caId;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            // Unlike the String-returning queries below, the info is passed through exactly as
            // returned, without decoding bytes into a String.
            sdkResult.setInfo(getResult.getInfo());
            return sdkResult;
        } catch (Exception e) {
            logger.error("===============  获取用户CA失效时间异常", e);
            // Any exception, wherever in the call it comes from, is reported as
            // CONNECT_CA_OPEN_API_REFUSED.
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }
    }

    /**
     * 获取所有用户CA
     *
     * @return
     */
    public SdkResult getUserCA() {
        String url;
        SdkResult sdkResult = new SdkResult();

        // The CA list payload is returned as raw info, in the same way as in
        // getUserCACertFileTime.
        url = "/v1/api/userCA/list";
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            sdkResult.setInfo(getResult.getInfo());
            return sdkResult;
        } catch (Exception e) {
            logger.error("===============  获取所有用户CA异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }
    }

    /**
     * 获取RA系统的baseDn
     *
     * @return
     */
    public SdkResult getRaBaseDN() {
        SdkResult sdkResult = new SdkResult();
        String url = "/v1/api/ra/baseDn";
        String raBaseDN = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            // The reply bytes are decoded with the platform default charset. A null info makes new
            // String throw NullPointerException inside the try, so an empty reply is reported as
            // CONNECT_CA_OPEN_API_REFUSED.
            raBaseDN = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取RA系统BaseDN异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(raBaseDN);
        return sdkResult;
    }

    /**
     * 获取证书状态
     *
     * @param signSn 签名证书sn
     * @return SdkResult 证书状态
     */
    public SdkResult getCertStatus(String signSn) {
        SdkResult sdkResult = new SdkResult();
        // signSn goes into the path without encoding or a blank check. For example, 1A2B requests
        // /v1/api/cert/status/1A2B under caBaseUrl.
        String url = "/v1/api/cert/status/" + signSn;
        String certStatus = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            // The status is returned as the decoded body text; no parsing of it happens here.
            certStatus = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取证书状态异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(certStatus);
        return sdkResult;
    }


    /**
     * 下载证书
     *
     * @param signSn 签名证书sn
     * @return SdkResult 证书信息 String
     */
    public SdkResult downloadCertByteInfo(String signSn) {
        SdkResult sdkResult = new SdkResult();
        // Same GET-then-decode pattern as getCertStatus, differing only in the path.
        String url = "/v1/api/cert/download/" + signSn;
        String certByte = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            // The certificate is returned as text decoded with the platform default charset, not
            // as bytes.
            certByte = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  下载用户证书异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(certByte);
        return sdkResult;

    }


    /**
     * 获取证书详情信息
     *
     * @param signSn 证书sn
     * @return SdkResult 证书详情信息 String
     */
    public SdkResult getCertDetailInfo(String signSn) {
        SdkResult sdkResult = new SdkResult();
        // signSn is appended as it is, so a null serial requests /v1/api/cert/detail/null.
        String url = "/v1/api/cert/detail/" + signSn;
        String detail = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            detail = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取证书详情异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(detail);
        return sdkResult;

    }


    /**
     * 获取证书模板列表
     *
     * @return SdkResult 证书模板列表 String
     */
    public SdkResult getCertTemplateList() {
        SdkResult sdkResult = new SdkResult();
        // The template list is returned as body text for the caller to parse.
        String url = "/v1/api/template/list";
        String list = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            list = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取证书模板列表异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(list);
        return sdkResult;
    }

    /**
     * 根据tempNo获取证书模板详情
     *
     * @param tempNo 模板编号
     * @return SdkResult 模板详情 String
     */
    public SdkResult getCertTemplateDetailInfo(String tempNo) {
        SdkResult sdkResult = new SdkResult();
        // tempNo is appended unencoded, so characters such as a slash change the requested path.
        String url = "/v1/api/template/detail/" + tempNo;
        String tempDetail = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            tempDetail = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取证书模板详情异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(tempDetail);
        return sdkResult;
    }


    /**
     * 管理员登录认证
     *
     * @param signSn 登录人signSN
     * @return SdkResult 认证信息 String
     */
    public SdkResult raAdminLoginAuthen(String signSn) {
        SdkResult sdkResult = new SdkResult();
        String url = "/v1/api/ra/login";
        // The serial is sent as a JSON object with the single key sn. For example, signSn 1A2B
        // becomes {"sn":"1A2B"}, POSTed as application/json, and getBytes uses the platform
        // default charset.
        Map<String, String> map = new HashMap<>();
        map.put("sn", signSn);
        String authenInfo = null;
        try {
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey,
                    SdkJsonUtils.object2Json(map).getBytes(), null, caBaseUrl + url, "application/json", raSignSn, caCerts, protectAlgName, isHttps,
                    isUseHsm, "post");
            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }
            // The authentication reply is returned as text; its meaning is left to the caller.
            authenInfo = new String((byte[]) postResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  管理员登录认证异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(authenInfo);
        return sdkResult;
    }


    /**
     * 获取RA操作员证书的模板
     *
     * @return SdkResult 模板详情 String
     */
    public SdkResult getRaOperatorCertTemp() {
        SdkResult sdkResult = new SdkResult();
        // Fixed path with no argument; decoding and error mapping match the other text queries.
        String url = "/v1/api/template/manage";
        String tempDetail = null;
        try {
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey, null, null,
                    caBaseUrl + url, null, raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "get");
            if (!getResult.isSuccess()) {
                sdkResult.setErrorBean(getResult.getErrorBean());
                return sdkResult;
            }
            tempDetail = new String((byte[]) getResult.getInfo());
        } catch (Exception e) {
            logger.error("===============  获取管理员证书模板详情异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }

        sdkResult.setInfo(tempDetail);
        return sdkResult;
    }


    /**
     * 根据传入的caServerIp、caServerPort以及p7b的hashcode调用ca服务测试接口，检测ca服务连通性
     *
     * @param caServerIp
     * @param caServerPort
     * @param p7bHashCode
     * @return
     */
    public SdkResult sendCaServerMessages(String caServerIp, int caServerPort, String p7bHashCode, X509Certificate[] caCerts) {
        logger.info("测试CA服务连通性================");
        SdkResult sdkResult = new SdkResult();
        // Builds its URL from the arguments rather than caBaseUrl, so a CA other than the
        // configured one can be probed.
        String url = caServerIp + ":" + caServerPort + CA_OPENAPI_SERVER_NAME + "/v1/api/interface/test";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("certChainHash", p7bHashCode);
        try {
            // Uses sendApacheClientRequestInit without an RA key, key index or serial, with only
            // the protection algorithm, HTTPS and HSM flags set; p7bHashCode is sent as the
            // certChainHash parameter.
            SdkResult getResult = ClientHttpUtils.sendApacheClientRequestInit(null, paramMap, url, null, protectAlgName, isHttps, "get", isUseHsm);
            // A successful test returns an empty result with no info.
            if (getResult.isSuccess()) {
                return sdkResult;
            }
            // A chain-hash mismatch is returned as the helper's own result, which keeps
            // CA_CERT_CHAIN_HASH_NOT_MATCH visible to the caller; every other failure becomes
            // TEST_CA_SERVER_CONNECT_ERROR. getErrorBean() is read directly, so a failed result
            // must carry one.
            if (getResult.getErrorBean().errCode == ErrorEnum.CA_CERT_CHAIN_HASH_NOT_MATCH.code) {
                return getResult;
            } else {
                sdkResult.setError(ErrorEnum.TEST_CA_SERVER_CONNECT_ERROR);
                return sdkResult;
            }

        } catch (Exception e) {
            logger.error("===============  获取CA系统运行状态异常", e);
            sdkResult.setError(ErrorEnum.TEST_CA_SERVER_CONNECT_ERROR);
            return sdkResult;
        }
    }


    /**
     * 根据caId获取该CA下所有的证书模板扩展项的核心信息
     *
     * @param caId
     * @return
     */
    public SdkResult getCaCoreExtendByCaId(Long caId) {
        SdkResult sdkResult = new SdkResult();
        String url = "/v1/api/template/coreExtend/" + caId;

        CertCoreExtendInfoOriginVO certCoreExtendInfoOriginVO = null;
        try {
            // Unlike the other GET queries, this one sends content type application/json.
            SdkResult postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, raSignPriKey,
                    null, null, caBaseUrl + url, "application/json", raSignSn, caCerts, protectAlgName, isHttps,
                    isUseHsm, "get");

            if (!postResult.isSuccess()) {
                sdkResult.setErrorBean(postResult.getErrorBean());
                return sdkResult;
            }

            // A successful reply with no body leaves the value object null and still returns
            // success.
            if (postResult.getInfo() != null) {
                String coreExtendJson = new String((byte[]) postResult.getInfo());
                logger.debug("coreExtendJson : {}", coreExtendJson);
                // The body is parsed into CertCoreExtendInfoOriginVO; any exception raised while
                // parsing is caught below and reported as CONNECT_CA_OPEN_API_REFUSED.
                certCoreExtendInfoOriginVO = JsonUtils.json2Object(coreExtendJson, CertCoreExtendInfoOriginVO.class);
            }

        } catch (Exception e) {
            logger.error("=============== 获取CA对应扩展项内容异常", e);
            sdkResult.setError(ErrorEnum.CONNECT_CA_OPEN_API_REFUSED);
            return sdkResult;
        }
        sdkResult.setInfo(certCoreExtendInfoOriginVO);

        return sdkResult;
    }
}
