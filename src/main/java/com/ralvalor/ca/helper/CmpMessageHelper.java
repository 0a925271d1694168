/*
 * Builds outgoing CMP messages for an RA talking to a CA, and checks and unpacks the CA's replies.
 * On the sending side, several methods build certificate-request, revocation, confirmation and
 * error contents. genPKIMessage wraps any of these contents in a header and signs the DER of
 * header plus body, using either an HSM key or a software key. On the receiving side,
 * checkCmpHeaderAndSign matches a reply's header against the nonce, transaction ID and CA name
 * that were sent, then verifies the CA's signature. resolveVarietyRepMessage then routes the body
 * by type to resolvers that check status, match certificates to the requested DN and re-wrap
 * CA-supplied encrypted keys for the user's signing certificate. All methods are static; the only
 * shared state is the logger, plus request data read back from Redis by transaction ID.
 */
package com.ralvalor.ca.helper;

import com.ralvalor.ca.asn1.DigestObjectIdentifiers;
import com.ralvalor.ca.asn1.NISTObjectIdentifiers;
import com.ralvalor.ca.asn1.RsaObjectIdentifiers;
import com.ralvalor.ca.asn1.SM2EnvelopedData;
import com.ralvalor.ca.asn1.SM2ObjectIdentifiers;
import com.ralvalor.ca.asn1.SymmetryObjectIdentifiers;
import com.ralvalor.ca.bean.BaseCMPInfo;
import com.ralvalor.ca.bean.SignedAndEnvelopedData;
import com.ralvalor.ca.constant.SdkConstants;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.pkcs7.Pkcs7Utils;
import com.ralvalor.ca.sdk.SdkResult;
import com.ralvalor.ca.service.CaSdkRedisCacheManagerService;
import com.ralvalor.ca.utils.ClientHttpUtils;
import com.ralvalor.ca.utils.SdkCertUtils;
import com.ralvalor.ca.utils.SdkHsmUtils;
import com.ralvalor.ca.utils.SdkJsonUtils;
import com.ralvalor.ca.vo.FreeText;
import com.ralvalor.ca.vo.ManagerCertInfo;
import com.ralvalor.ca.vo.UserCertInfo;
import com.ralvalor.pki.apache.client.utils.json.JsonUtils;
import com.ralvalor.pki.core.utils.TimeMonitor;
import com.ralvalor.pki.gmssl.core.utils.GMSSLX509Utils;
import com.ralvalor.pki.ra.core.util.cert.DnUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertConfirmContent;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertStatus;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmpMessageHelper {
    private static final Logger logger = LoggerFactory.getLogger(CmpMessageHelper.class);

    // ~ CertRequest encode
    public static CertRequest genCertRequest(Boolean isUKey,
            int certValidity, Integer privateKeyValidity, String userCertDN, byte[] publicKey, ASN1ObjectIdentifier signAlg, long certReqId, int certType) throws Exception {
        // ~ 创建签名证书的CertTemplateBuilder(证书的空的构造体)
        CertTemplateBuilder myCertTemplate = new CertTemplateBuilder();

        // Validity stays absent when certValidity is 0. Otherwise it runs from the current time
        // for certValidity days, using calendar arithmetic: 30 gives notBefore now and notAfter 30
        // days later, across month ends. A negative value places notAfter before notBefore.
        OptionalValidity myOptionalValidity = null;
        // ~ 保存可选的签名证书有致期
        if (certValidity != 0) {
            Date notBefore = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(notBefore);
            calendar.add(Calendar.DATE, certValidity);
            Date notAfter = calendar.getTime();

            ASN1EncodableVector optionalValidityV = new ASN1EncodableVector();
            // The explicit tags 0 and 1 are the notBefore and notAfter fields of OptionalValidity.
            // getInstance parses the tagged sequence back into the typed object that the template
            // builder expects.
            optionalValidityV.add(new DERTaggedObject(true, 0, new Time(
                    notBefore)));
            optionalValidityV.add(new DERTaggedObject(true, 1, new Time(
                    notAfter)));
            // The validity built here is set on the template only inside this branch, so a zero
            // certValidity sends a template with no validity field at all.
            myOptionalValidity = OptionalValidity
                    .getInstance(new DERSequence(optionalValidityV));
            myCertTemplate.setValidity(myOptionalValidity);
        }
        // ~ 保存证书的版本号(X509证书的版本号，V3===2)
        myCertTemplate.setVersion(1);

        // ~ 保存证书的签名算法
        myCertTemplate.setSigningAlg(new AlgorithmIdentifier(signAlg));
        // ~ 保存证书的DN
        myCertTemplate.setSubject(DnUtil.getRFC4519X500Name(userCertDN));
        // ~ 保存证书的公钥
        SubjectPublicKeyInfo keyInfo = null;
        // A null publicKey leaves keyInfo null, so the template carries no public key. The branch
        // is chosen by signAlg. For CERT_TYPE_SIGN_2 the bytes are taken as an already DER-encoded
        // SubjectPublicKeyInfo. For other types, raw UKey key bytes are first converted when
        // isUKey is true. isUKey is unboxed only inside those branches, so a null Boolean throws
        // NullPointerException only when one is reached.
        if( publicKey != null){
            if (SM2ObjectIdentifiers.sm2SignWithSm3.equals(signAlg)) {
                if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                    // 标识加密证书包含公钥
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }else{
                    // 当密钥在ukey中生成
                    if(isUKey){
                        // The raw SM2 key bytes are handed to SdkCertUtils as Base64. The
                        // resulting PublicKey's getEncoded() yields the X.509 SubjectPublicKeyInfo
                        // encoding, which replaces publicKey and is parsed on the next line.
                        PublicKey pubKey = SdkCertUtils.convertSM2PublicKey(Base64.toBase64String(publicKey));
                        publicKey = pubKey.getEncoded();
                    }
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }
            }else if(NISTObjectIdentifiers.nistSignAlgorithm.equals(signAlg)){
                if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                    // 标识加密证书包含公钥
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }else{
                    // 当密钥在ukey中生成
                    if(isUKey){
                        // SHA-256 ECDSA keys from a UKey are rebuilt on the P-256 curve. The
                        // SHA-384 and SHA-512 branches below use P-384 and P-521 the same way, so
                        // the curve follows signAlg rather than anything in the key bytes.
                        PublicKey pubKey = SdkCertUtils.convertECPublicKey(Base64.toBase64String(publicKey), NISTNamedCurves.getName(SECObjectIdentifiers.secp256r1));
                        publicKey = pubKey.getEncoded();
                    }
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }
            }else if(NISTObjectIdentifiers.sha384WithECDSA.equals(signAlg)){
                if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                    // 标识加密证书包含公钥
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }else{
                    // 当密钥在ukey中生成
                    if(isUKey){
                        PublicKey pubKey = SdkCertUtils.convertECPublicKey(Base64.toBase64String(publicKey), NISTNamedCurves.getName(SECObjectIdentifiers.secp384r1));
                        publicKey = pubKey.getEncoded();
                    }
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }
            }else if(NISTObjectIdentifiers.sha512WithECDSA.equals(signAlg)){
                if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                    // 标识加密证书包含公钥
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }else{
                    // 当密钥在ukey中生成
                    if(isUKey){
                        PublicKey pubKey = SdkCertUtils.convertECPublicKey(Base64.toBase64String(publicKey), NISTNamedCurves.getName(SECObjectIdentifiers.secp521r1));
                        publicKey = pubKey.getEncoded();
                    }
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }
            }else if(EdECObjectIdentifiers.id_Ed25519.equals(signAlg)){
                // Ed25519 has no UKey conversion. The bytes are always parsed directly as a DER
                // SubjectPublicKeyInfo, whatever certType and isUKey are.
                keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
            }else {
                // Every signAlg not matched above falls into this RSA handling.
                if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                    // 标识加密证书包含公钥
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                } else {
                    // 当密钥在ukey中生成
                    if(isUKey){
                        // With a UKey, publicKey holds the RSA modulus as unsigned big-endian
                        // bytes and the public exponent is always 65537. The generated key's X.509
                        // encoding then replaces publicKey.
                        KeyFactory kf = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
                        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(BigIntegers.fromUnsignedByteArray(publicKey), BigInteger.valueOf(65537L));
                        PublicKey pubKey = kf.generatePublic(rsaPublicKeySpec);
                        publicKey = pubKey.getEncoded();
                    }
                    keyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
                }
            }

        }
        // setPublicKey receives null when no publicKey was given or no branch assigned one.
        myCertTemplate.setPublicKey(keyInfo);
        // ~ 保失证书的扩展
        ExtensionsGenerator extgen = new ExtensionsGenerator();

        try {
            // Key usage depends only on certType. CERT_TYPE_SIGN_2 gets digitalSignature and
            // nonRepudiation. CERT_TYPE_ENC_3 gets keyEncipherment, dataEncipherment and
            // keyAgreement. Any other value leaves bcku at 0, which still adds a keyUsage
            // extension with no bits set. The extension is marked non-critical.
            int bcku = 0;
            // 标识加密证书
            if(certType == SdkConstants.CERT_TYPE_SIGN_2){
                bcku = X509KeyUsage.digitalSignature | X509KeyUsage.nonRepudiation;
            } else if(certType == SdkConstants.CERT_TYPE_ENC_3) {
                bcku = X509KeyUsage.keyEncipherment | X509KeyUsage.dataEncipherment | X509KeyUsage.keyAgreement;
            }
            X509KeyUsage ku = new X509KeyUsage(bcku);
            extgen.addExtension(Extension.keyUsage, false, ku);
            // The private key usage period extension is added only when privateKeyValidity is
            // non-null, and it carries that number as an ASN1Integer.
            if(privateKeyValidity != null){
                extgen.addExtension(Extension.privateKeyUsagePeriod, false, new ASN1Integer(privateKeyValidity));
            }
        } catch (IOException e) {
            logger.info("封装CertRequest的扩展信息异常", e);
            throw new IOException();
        }
        // The extensions are generated only after both additions. certReqId becomes the request ID
        // that replies echo. resolveCertRepMessage compares that echoed ID with the requestId
        // cached for the transaction.
        myCertTemplate.setExtensions(extgen.generate());
        // ~ 申请证书请求
        return new CertRequest(new ASN1Integer(certReqId), myCertTemplate.build(), null);
    }

    // ~ CertReqMessages encode
    public static CertReqMessages genCertReqMessages(
            CertRequest[] certRequests) {
        // The output array has the same length and order as the input, and a null request leaves
        // null at its index. Each CertReqMsg carries neither proof of possession nor registration
        // info.
        CertReqMsg[] certReqMsgs = new CertReqMsg[certRequests.length];
        for (int i = 0; i < certRequests.length; i++) {
            if (certRequests[i] != null) {
                CertReqMsg certReqMsg = new CertReqMsg(certRequests[i], null,
                        null);
                certReqMsgs[i] = certReqMsg;
            }
        }
        // The messages wrap the whole array as it stands, so the caller's order of requests is the
        // order sent to the CA.
        CertReqMessages myCertReqMessages = new CertReqMessages(certReqMsgs);
        return myCertReqMessages;
    }

    // ~ 封装PKIBody和PKIHeader生成PKIMessage结构体（双证书-支持RSA，SM2，ECC）
    public static PKIMessage genPKIMessage(int keyIndex, String pwd, byte[] privateKey, X509Certificate caCert, String raDN, String caDN, int tagNo, byte[] recipNonce,
            byte[] senderNonce, String transId, ASN1Encodable asn1Encodable, String freeText, boolean isUseHsm) throws Exception{
        // ~ 构造PKIBody
        PKIBody myPKIBody = new PKIBody(tagNo, asn1Encodable);

        // ~ 封装header信息
        GeneralName raName = new GeneralName(DnUtil.getRFC4519X500Name(raDN));
        // The sender is the RA's DN and the recipient is the CA's DN, both built through DnUtil's
        // RFC 4519 form. checkCmpHeaderAndSign later expects the reply's sender to equal caDN
        // after the same normalisation.
        GeneralName caName = new GeneralName(DnUtil.getRFC4519X500Name(caDN));
        // ~ PKIHeader 传输会话向量
        PKIHeaderBuilder myPKIHeader = new PKIHeaderBuilder(PKIHeader.CMP_1999, raName, caName);

        // Message time comes from the local clock. The caller must keep the senderNonce passed
        // here, because the reply's recipNonce is compared with it byte for byte. transId is
        // encoded with the platform default charset, and the reply check decodes it the same way.
        myPKIHeader.setMessageTime(new ASN1GeneralizedTime(new Date()));
        // ~ 消息的签名随机参数
        myPKIHeader.setSenderNonce(new DEROctetString(senderNonce));
        // ~ 消息方的安全随机参数
        myPKIHeader.setRecipNonce(new DEROctetString(recipNonce));
        // ~ 消息的唯一ID
        myPKIHeader.setTransactionID(transId.getBytes());

        // ~ 获取CA证书的签名算法名称
        String sigAlgName = caCert.getSigAlgName();
        // The protection algorithm follows the CA certificate's signature algorithm name, matched
        // case-insensitively. For example, a CA certificate signed with SHA384withECDSA gives
        // NISTObjectIdentifiers.sha384WithECDSA. The same name goes to the signer below, so the
        // signing key must suit that algorithm. Any name outside this list throws before anything
        // is signed.
        ASN1ObjectIdentifier protectionAlg = null;
        if("SM3withSM2".equalsIgnoreCase(sigAlgName)){
            protectionAlg = SM2ObjectIdentifiers.sm2SignWithSm3;
        }else if("SHA-1withRSA".equalsIgnoreCase(sigAlgName) || "SHA1withRSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = RsaObjectIdentifiers.sha1WithRSA;
        }else if("SHA256withRSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = RsaObjectIdentifiers.sha256WithRSA;
        }else if("SHA512withRSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = RsaObjectIdentifiers.sha512WithRSA;
        }else if("SHA256withECDSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = NISTObjectIdentifiers.nistSignAlgorithm;
        }else if("SHA384withECDSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = NISTObjectIdentifiers.sha384WithECDSA;
        }else if("SHA512withECDSA".equalsIgnoreCase(sigAlgName)){
            protectionAlg = NISTObjectIdentifiers.sha512WithECDSA;
        } else if("Ed25519".equalsIgnoreCase(sigAlgName)) {
            protectionAlg = EdECObjectIdentifiers.id_Ed25519;
        } else {
            logger.error("{} 算法不支持", sigAlgName);
            throw new Exception(MessageFormat.format("不支持的算法 {0}", sigAlgName));
        }
        logger.debug(" ================ RA封装消息使用的服务器证书的签名算法为："+sigAlgName+" 算法oid为："+protectionAlg.getId());

        // Protection algorithm and free text must be set before build(). The signature below
        // covers the encoded header, so any field changed afterwards would not match it.
        myPKIHeader.setProtectionAlg(new AlgorithmIdentifier(protectionAlg));
        myPKIHeader.setFreeText(new PKIFreeText(freeText));

        // The header is frozen here, and it is this exact object that is both signed and placed
        // into the message.
        PKIHeader myHeader = myPKIHeader.build();

        // ~ 申请消息的消息头和消息体构造的PKIMessage的签名值
        String protectionValue = null;
        // A null privateKey sends signing to the HSM key at keyIndex, unlocked with pwd; otherwise
        // BouncyCastle signs with the given key bytes. Both receive the Base64 of
        // getProtectedBytes, which is the DER SEQUENCE of header and body. Both return the
        // signature as Base64, which is decoded below.
        if(privateKey == null){
            protectionValue = SdkHsmUtils.signByYunHsm(sigAlgName, keyIndex, pwd, Base64.toBase64String(getProtectedBytes(myHeader, myPKIBody)));
        }else{
            protectionValue = SdkHsmUtils.signByBC(sigAlgName, privateKey, Base64.toBase64String(getProtectedBytes(myHeader, myPKIBody)));
        }
        // A blank signature counts as a signing failure, and no message is built.
        if(StringUtils.isBlank(protectionValue)){
            throw new Exception("使用密码机签名失败");
        }
        // ~ 构造PKIMessage数据
        PKIMessage pkiMessage = new PKIMessage(myHeader, myPKIBody, new DERBitString(Base64.decode(protectionValue)));
        return pkiMessage;
    }

    // ~ 发送错误消息
    public static SdkResult genErrorPKIMsg(int keyIndex, String pwd, byte[] privateKey, X509Certificate caCert, X509Certificate[] caCerts, String raSignSn, int applyUserType, String errMsg, int errCode, String raDN, String caDN, byte[] recipNonce,
            byte[] senderNonce, String transId, String url, String protectAlgName, boolean isHttps, boolean isUseHsm) {
        // Each of the three stages maps its own failure to a distinct ErrorEnum in the returned
        // SdkResult and stops there. An SdkResult with no error means the CA accepted the post.
        SdkResult sdkResult = new SdkResult();
        logger.info("发送错误消息 ======== 1.封装ErrorMsgContent结构体");
        ErrorMsgContent errorMsgContent = null;
        try {
            // The content always has rejection status. errCode goes into the errorCode field and
            // errMsg into errorDetails, with no failInfo bits set.
            errorMsgContent = genErrorMsgContent(PKIStatus.rejection, errCode, errMsg);
        } catch (Exception e) {
            logger.error("=============== 封装ErrorMsgContent异常", e);
            sdkResult.setError(ErrorEnum.ERROR_MSG_CONTENT_EXCEPTION);
            return sdkResult;
        }
        logger.info("发送错误消息 ======== 2.封装PKIMesage结构体");
        // 证书申请类型
        FreeText freeText = new FreeText();
        // The header's free text is the JSON of a FreeText carrying the apply user type and the RA
        // signing serial number.
        freeText.setApplyUserType(applyUserType);
        freeText.setRaSignSn(raSignSn);
        PKIMessage errorPKIMessage = null;
        try {
            // The body is tagged TYPE_ERROR and signed through genPKIMessage with fresh header
            // fields built from the nonces and transId given here.
            errorPKIMessage = genPKIMessage(keyIndex, pwd, privateKey, caCert, raDN, caDN, PKIBody.TYPE_ERROR, recipNonce, senderNonce, transId, errorMsgContent, SdkJsonUtils.object2Json(freeText), isUseHsm);
        } catch (Exception e) {
            logger.error("=============== 封装ErrorMsg的PKIMessage异常", e);
            sdkResult.setError(ErrorEnum.MAKE_PKI_MESSAGE_EXCEPTION);
            return sdkResult;
        }
        logger.info("发送错误消息 ======== 3.发送证书错误消息");
        // ~ 发送Http请求
        SdkResult postResult = null;
        try {
            // The HTTP reply's content is discarded; a failed reply hands on its error bean.
            postResult = ClientHttpUtils.sendApacheClientRequest(keyIndex, pwd, privateKey, errorPKIMessage.getEncoded(), null, url, "application/pkixcmp",
                    raSignSn, caCerts, protectAlgName, isHttps, isUseHsm, "post");
            // A successful post returns the still-empty result; otherwise only the HTTP layer's
            // error bean is copied over.
            if(postResult.isSuccess()){
                return sdkResult;
            }
            sdkResult.setErrorBean(postResult.getErrorBean());
            return sdkResult;
        } catch (Exception e) {
            logger.error(" ============= 发送Http请求异常:", e);
            sdkResult.setError(ErrorEnum.SEND_HTTP_MESSAGE_EXCEPTION);
            return sdkResult;
        }
    }

    /**
     * Checks a CMP reply in a fixed order and returns at the first failure. The order is: message
     * present, header present, sender equal to caName, a 16-byte server sender nonce, recipNonce
     * equal to our senderNonce, matching transaction ID, a CA certificate, a protection algorithm,
     * and last the CA's signature over header and body. An SdkResult with no error means every
     * check passed. Because the header checks run first, a mismatched header is reported by its
     * first mismatch rather than as a bad signature.
     */
    public static SdkResult checkCmpHeaderAndSign(byte[] pkiMessage, String raName, String caName, byte[] senderNonce,
            String transId, X509Certificate caCert, boolean isUseHsm) throws NamingException {
        logger.debug("CmpApi.checkCmpHeaderAndSign>>>>> raName:" + raName + " caName:" + caName + " senderNonce:" + Base64.toBase64String(senderNonce)
                + " transId:" + transId + " caCert:" + SdkCertUtils.certToFullB64(caCert));

        SdkResult sdkResult = new SdkResult();

        /**
         * first check if we actually have a response message
         */
        PKIMessage respObject = PKIMessage.getInstance(pkiMessage);
        // A null input yields a null message here. Malformed bytes instead throw out of
        // getInstance, since it sits outside any try.
        if (respObject == null) {
            logger.error(" =================== No pkiMessage response message.");
            sdkResult.setError(ErrorEnum.NO_PKI_MESSAGE_RESP_MESSAGE);
            return sdkResult;
        }

        /**
         * check the header
         */
        PKIHeader header = respObject.getHeader();
        if (header == null) {
            logger.error(" =================== No header in response message.");
            sdkResult.setError(ErrorEnum.NO_HEADER_IN_RESPONSE_MESSAGE);
            return sdkResult;
        }
        logger.info("=================" + header.getSender().getName().toString());
        // The sender DN is normalised the same way as caName and compared ignoring case, so
        // 'CN=Test CA,C=CN' matches 'cn=test ca,c=cn'. A blank sender DN fails.
        String caDN = DnUtil.getRFC4519X500Name(header.getSender().getName()).toString();
        if (StringUtils.isBlank(caDN) || !(caDN.equalsIgnoreCase(DnUtil.getRFC4519X500Name(caName).toString()))) {
            logger.error(" =================== received caDn is:" + caDN + " but expect:" + DnUtil.getRFC4519X500Name(caName).toString());
            sdkResult.setError(ErrorEnum.RECEIVED_CA_DN_NOT_EXPECT);
            return sdkResult;
        }
        /**
         * verify nonces
         */
        if (header.getSenderNonce().getOctets().length != 16) {
            logger.error(" =================== Wrong length of received sender nonce (made up by server). Is "
                    + header.getSenderNonce().getOctets().length + " byte but should be 16.");
            sdkResult.setError(ErrorEnum.WRONG_LEN_OF_RECEIVED_SENDER_NONCE);
            return sdkResult;
        }
        // The header's recipNonce must equal the senderNonce argument byte for byte.
        if (!Arrays.equals(header.getRecipNonce().getOctets(), senderNonce)) {
            logger.error(" =================== recipient nonce not the same as we sent away as the sender nonce. Sent: "
                    + Arrays.toString(senderNonce) + " Received: " + Arrays.toString(header.getRecipNonce().getOctets()));
            sdkResult.setError(ErrorEnum.RECIPIENT_NONCE_NOT_THE_SAME_AS_WE_SENT);
            return sdkResult;
        }
        /**
         * check transId
         */
        String receivedTransId = new String(header.getTransactionID().getOctets());
        // The received transaction ID is decoded from the header octets with the default charset,
        // the reverse of genPKIMessage's getBytes(). It is then compared ignoring case.
        if (!transId.equalsIgnoreCase(receivedTransId)) {
            logger.error(" =================== transid is not the same as the one we sent");
            sdkResult.setError(ErrorEnum.TRANS_ID_IS_NOT_THE_SAME_AS_WE_SENT);
            return sdkResult;
        }

        // This check runs only after the header checks, so a reply with a bad header reports that
        // error even when no CA certificate is available.
        if (caCert == null) {
            sdkResult.setError(ErrorEnum.CA_CERT_INFO_IS_ERROR);
            return sdkResult;
        }
        /**
         * check if protection algorithm is present, and check signature in case
         * the response is signed
         */
        AlgorithmIdentifier algId = header.getProtectionAlg();
        // protectionAlgId is null whenever algId or its OID is missing, so the following test
        // catches all three cases.
        String protectionAlgId = (algId != null && algId.getAlgorithm() != null) ? algId.getAlgorithm().getId() : null;
        if (algId == null || algId.getAlgorithm() == null || protectionAlgId == null) {
            logger.error("检查消息头和签名 ======  Not possible to get algorithm.");
            sdkResult.setError(ErrorEnum.NO_PROTECTION_ALG_IN_PKI_HEADER);
            return sdkResult;
        }
        logger.debug(" ============= RA收到CA的返回内容的保护数据算法oid:{}", protectionAlgId);

        PublicKey caPublicKey = caCert.getPublicKey();
        // The verification input is rebuilt from the parsed header and body by getProtectedBytes,
        // which is the same DER SEQUENCE that genPKIMessage signs. The signature is the raw
        // protection bit string.
        byte[] data = getProtectedBytes(respObject);
        byte[] signData = respObject.getProtection().getBytes();
        boolean verifyResult = false;
        logger.debug("data>>>:[{}] signData>>>:[{}] caPublicKey>>>:[{}]", Base64.toBase64String(data), Base64.toBase64String(signData), Base64.toBase64String(caPublicKey.getEncoded()));
        try{
            // isUseHsm chooses the HSM verifier, otherwise BouncyCastle is used. Both select the
            // algorithm by OID string. A thrown exception and a false result map to different
            // ErrorEnums, so callers can tell a verifier failure from a bad signature.
            if(isUseHsm){
                verifyResult = SdkHsmUtils.verifyCertByYunHsm(protectionAlgId, caPublicKey, data, signData);
            }else{
                verifyResult = SdkHsmUtils.verifyCertByBC(protectionAlgId, caPublicKey, data, signData);
            }
        }catch (Exception e){
            logger.error(" =================== 加密机验签异常", e);
            sdkResult.setError(ErrorEnum.GMSSL_VERIFY_SIGN_DATA_IS_EXCEPTION);
            return sdkResult;
        }
        if(!verifyResult){
            logger.error(" =================== 加密机验签失败");
            sdkResult.setError(ErrorEnum.GMSSL_VERIFY_SIGN_DATA_IS_ERROR);
            return sdkResult;
        }

        return sdkResult;
    }

    // ~ 接收并解码返回各种请求的返回消息结构体
    public static SdkResult resolveVarietyRepMessage(byte[] raSignPriKey, X509Certificate caCert, int applyUserType, int applyType, byte[] pkiMessageBytes, String transId, String userCertDN, String raSignSn, int keyIndex, String pwd, boolean isUseHsm, CaSdkRedisCacheManagerService caSdkRedisCacheManagerService) {
        // Routes on the body tag: 23 is an error, 1, 3 and 8 are certificate replies, 12 is a
        // revocation reply and 10 is a key recovery reply. An exception from any resolver becomes
        // a type-specific ErrorEnum. On success only the resolver's info is copied, so the result
        // carries either an error or that info. Nothing here checks the header or protection;
        // checkCmpHeaderAndSign does that.
        SdkResult sdkResult = new SdkResult();
        // 接收并解码
        PKIMessage pkiMessage = PKIMessage.getInstance(pkiMessageBytes);
        PKIBody body = pkiMessage.getBody();
        if (body.getType() == PKIBody.TYPE_ERROR) { // 处理23-ErrorMsgContent
            if (logger.isDebugEnabled()) {
                logger.debug("处理23-ErrorMsgContent 结构体");
            }
            SdkResult errMsgSdkResult = null;
            try {
                // An error body always yields an error result, whichever code the resolver picks.
                errMsgSdkResult = resolveErrorMsgContent(body);
            } catch (Exception e) {
                logger.error("解析ErrorMsgContent异常", e);
                sdkResult.setError(ErrorEnum.RESOLVE_ERROR_MSG_CONTENT_EXCEPTION);
                return sdkResult;
            }
            sdkResult.setError(errMsgSdkResult.getError());
            return sdkResult;
        } else if (body.getType() == PKIBody.TYPE_INIT_REP || body.getType() == PKIBody.TYPE_CERT_REP || body.getType() == PKIBody.TYPE_KEY_UPDATE_REP) { // 处理1,3,8-CertRepMessage(用户证书申请)
            if (logger.isDebugEnabled()) {
                logger.debug("处理1,3,8-CertRepMessage结构体");
            }
            SdkResult certRepSdkResult = null;
            try {
                // The parsed pkiMessage is passed along so that the resolver can reach extraCerts,
                // which are outside the body.
                certRepSdkResult = resolveCertRepMessage(applyUserType, raSignPriKey, body, userCertDN, transId, caCert, keyIndex, pwd, isUseHsm, caSdkRedisCacheManagerService, pkiMessage);
            } catch (Exception e) {
                logger.error("解析CertRepMessage异常", e);
                sdkResult.setError(ErrorEnum.RESOLVE_CERT_REP_MESSAGE_EXCEPTION);
                return sdkResult;
            }
            if (!certRepSdkResult.isSuccess()) {
                sdkResult.setError(certRepSdkResult.getError());
                return sdkResult;
            }
            sdkResult.setInfo(certRepSdkResult.getInfo());
            return sdkResult;
       } else if (body.getType() == PKIBody.TYPE_REVOCATION_REP){ // 处理12-RevRepContent(证书吊销)
            if (logger.isDebugEnabled()) {
                logger.debug("处理12-RevRepContent结构体");
            }
            SdkResult revRepSdkResult = null;
            try {
                revRepSdkResult = resolveRevRepContent(body);
            } catch (Exception e) {
                logger.error("解析RevRepContent异常", e);
                sdkResult.setError(ErrorEnum.RESOLVE_REV_REP_CONTENT_EXCEPTION);
                return sdkResult;
            }
            if (!revRepSdkResult.isSuccess()) {
                sdkResult.setError(revRepSdkResult.getError());
                return sdkResult;
            }
            // Unlike the branches above, this branch and the key recovery branch reach the final
            // return instead of returning early, with the same effect.
            sdkResult.setInfo(revRepSdkResult.getInfo());
        } else if(body.getType() == PKIBody.TYPE_KEY_RECOVERY_REP){ // 处理10-KeyRecRepContent(证书恢复)
            if (logger.isDebugEnabled()) {
                logger.debug("处理10-KeyRecRepContent结构体");
            }
            SdkResult recRepSdkResult = null;
            try {
                recRepSdkResult = resolveKeyRecRepContent(raSignPriKey, caCert, body, userCertDN, raSignSn, keyIndex, pwd, isUseHsm, pkiMessage);
            } catch (Exception e) {
                logger.error("解析KeyRecRepContent异常", e);
                sdkResult.setError(ErrorEnum.RESOLVE_KEY_REC_REP_CONTENT_EXCEPTION);
                return sdkResult;
            }
            if (!recRepSdkResult.isSuccess()) {
                sdkResult.setError(recRepSdkResult.getError());
                return sdkResult;
            }
            sdkResult.setInfo(recRepSdkResult.getInfo());
        }  else {
            // Any other tag, such as a confirmation or polling reply, is rejected as unsupported.
            logger.info("Cert body tag is:[{}]", body.getType()) ;
            sdkResult.setError(ErrorEnum.RA_NOT_SUPPORT_THIS_CERT_BODY_TAG);
        }
        return sdkResult;

    }

    // ~ 处理1,3,8-CertRepMessage(用户证书申请)
    public static SdkResult resolveCertRepMessage(int applyUserType, byte[] raSignPriKey, PKIBody body, String userCertDN, String transId, X509Certificate caCert, int keyIndex,
            String pwd, boolean isUseHsm, CaSdkRedisCacheManagerService caSdkRedisCacheManagerService, PKIMessage pkiMessage) throws IOException, NamingException {
        // 计算耗时
        TimeMonitor monitor = new TimeMonitor("Ra-openapi resolveCertRepMessage 解析CertRepMessage结构体");
        // Timing segments have to be started and stopped in pairs. The first covers the response
        // loop, the second covers the chain check for normal users, and prettyPrint logs them at
        // the end.
        monitor.start("获取证书数据(双证包含数字信封)");

        SdkResult sdkResult = new SdkResult();
        // ~ ASN签名对象转换为certRepMessage对象
        CertRepMessage certRepMessage = (CertRepMessage) body.getContent();
        if (certRepMessage == null) {
            logger.error("============== No CertRepMessage for certificate received.");
            sdkResult.setError(ErrorEnum.NO_CERT_REQ_MESSAGE_RECEIVED);
            return sdkResult;
        }
        // ~ 获取证书响应信息
        CertResponse[] certResponses = certRepMessage.getResponse();

        // A reply holds one response per certificate: one in single-certificate mode, or two in
        // dual mode, where the signing and encryption certificates arrive separately. signCert and
        // encCert collect across iterations so that later steps can use whichever arrived earlier.
        UserCertInfo userCertInfo = new UserCertInfo();
        ManagerCertInfo managerCertInfo = new ManagerCertInfo();

        X509Certificate signCert = null;
        X509Certificate encCert = null;

        // ~ 判断是否为申请双证模式，一种为双证模式，一种为单证模式
        for (CertResponse resp : certResponses) {
            if (resp == null) {
                logger.error("============== No CertResponse for certificate received.");
                sdkResult.setError(ErrorEnum.NO_CERT_RESPONSE_MESSAGE_RECEIVED);
                return sdkResult;
            }
            // ~ 获取ca返回的证书申请响应信息
            PKIStatusInfo info = resp.getStatus();
            if (info == null) {
                logger.error("No PKIStatusInfo for certificate received.");
                sdkResult.setError(ErrorEnum.NO_PKI_STATUS_INFO_FOR_RECEIVE);
                return sdkResult;
            }
            // ~ 获取ca返回的证书申请的状态, 0-申请成功，2-申请失败
            int pkiStatus = info.getStatus().intValue();
            // Any status other than GRANTED (0) ends processing of the whole reply, even if
            // earlier responses were granted. The failInfo integer is turned into a string and
            // looked up as an ErrorEnum code. Failing that, 10001 maps to an illegal request
            // parameter and anything else to an internal CA error. For example, failInfo 10001
            // with no enum of that code gives CA_ILLEGAL_REQUEST_PARAMETER.
            if (pkiStatus != PKIStatus.GRANTED) {
                DERUTF8String stringAt = info.getStatusString().getStringAt(0);
                logger.error("Received Status is [{}] but should be 0 because [{}]", pkiStatus, stringAt);

                // 拿到错误信息后，转化错误码
                String failInfo = String.valueOf(info.getFailInfo().intValue());

                ErrorEnum errorEnumByCode = ErrorEnum.getErrorEnumByCode(failInfo);
                if(null != errorEnumByCode){
                    sdkResult.setError(errorEnumByCode);
                }else if ("10001".equals(failInfo)) {
                    sdkResult.setError(ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER);
                }else{
                    sdkResult.setError(ErrorEnum.CA_OPEN_API_INNER_EXCEPTION);
                }
                return sdkResult;
            }
            // ~ 获取证书号对，可包含签名密钥对和加密密钥对
            CertifiedKeyPair certifiedKeyPair = resp.getCertifiedKeyPair();
            if (certifiedKeyPair == null) {
                logger.error("No CertifiedKeyPair for certificate received.");
                sdkResult.setError(ErrorEnum.NO_CERTIFIED_KEY_PAIR_FOR_RECEIVED);
                return sdkResult;
            }
            CertOrEncCert certOrEncCert = certifiedKeyPair.getCertOrEncCert();
            if (certOrEncCert == null) {
                logger.error("No CertOrEncCert for certificate received.");
                sdkResult.setError(ErrorEnum.NO_CERT_OR_ENC_CERT_FOR_RECEIVED);
                return sdkResult;
            }
            // getCertificate() is null when the CA sent an encrypted certificate instead of a
            // plain one. The normal-user branch passes it to checkCMPCert, which rejects null; the
            // admin branch tests for it.
            CMPCertificate cmpCertificate = certOrEncCert.getCertificate();
            if (applyUserType == SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("用户证书申请");
                }

                // The transaction's BaseCMPInfo is read back from Redis as JSON. A missing entry
                // ends processing with NO_RA_SEND_TRANS_ID.
                String cmpInfo = caSdkRedisCacheManagerService.getCaSdkCmpInfo(transId);
                BaseCMPInfo baseCMPInfo = JsonUtils.json2Object(cmpInfo, BaseCMPInfo.class);
                if (baseCMPInfo == null) {
                    logger.error(" ============= No ra send transId.");
                    sdkResult.setError(ErrorEnum.NO_RA_SEND_TRANS_ID);
                    return sdkResult;
                }

                boolean isSignCert = false;
                // ~ 从缓存中获取证书请求，区别签名与加密证书读取不同的id
                long requestId = baseCMPInfo.getRequestId();

                // 当certReqId为非 -1 时，是签名证书，为-1时，是加密证书
                long receiveCertReqId = resp.getCertReqId().getValue().longValue();
                // The response's certReqId decides its role. Equal to the cached requestId means
                // the signing certificate; -1 means the encryption certificate; anything else is
                // an error. For example, with requestId 5, responses 5 and -1 fill signCert and
                // encCert, while a response with 6 stops processing.
                if(receiveCertReqId == requestId){
                    isSignCert = true;
                }else if(receiveCertReqId == -1){
                    isSignCert = false;
                }else {
                    logger.error("=============== Received CertReqId is [{}] but should be [{}]", receiveCertReqId, requestId);
                    sdkResult.setError(ErrorEnum.RA_RECEIVED_CERT_REQ_ID_IS_ERROR);
                    return sdkResult;
                }
                // ~ 证书验证
                SdkResult checkResult = checkCMPCert(caCert, cmpCertificate, userCertDN);
                // checkCMPCert also requires the subject DN to equal userCertDN, so both
                // certificates of a dual pair must carry the requested DN.
                if (!checkResult.isSuccess()) {
                    sdkResult.setError(checkResult.getError());
                    return sdkResult;
                }
                if (isSignCert) {
                    // The certificate is stored as a full Base64 string in UserCertInfo, and the
                    // X509Certificate object is kept for the envelope and chain steps.
                    signCert = (X509Certificate) checkResult.getInfo();
                    String base64SignCert = SdkCertUtils.certToFullB64(signCert);
                    userCertInfo.setSignCert(base64SignCert);
                } else {
                    encCert = (X509Certificate) checkResult.getInfo();
                    String base64EncCert = SdkCertUtils.certToFullB64(encCert);
                    userCertInfo.setEncCert(base64EncCert);
                }

                // A private key is present only when the response includes it as an
                // EncryptedValue.
                EncryptedValue privateKey = null;
                if (certifiedKeyPair != null && certifiedKeyPair.getPrivateKey() != null) {
                    privateKey = EncryptedValue.getInstance(certifiedKeyPair.getPrivateKey().getValue());
                }

                // When the encryption response comes first, signCert is still null. The signing
                // certificate is then read straight from certResponses[1], which relies on a dual
                // reply placing it second. That certificate has its subject checked when its own
                // iteration runs.
                if (privateKey != null) {
                    // 遇到证书请求 id 是 -1的证书,需要查找签名证书
                    if (signCert == null) {
                        // 加密证书先返回时，签名证书在第二个位置
                        CertResponse signCertResp = certResponses[1];
                        try {
                            signCert = SdkCertUtils.convertDerCertToCert(signCertResp.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getEncoded());
                        } catch (Exception e) {
                            logger.error("Not possible to create certificate.", e);
                            sdkResult.setError(ErrorEnum.NOT_POSSIBLE_TO_CREATE_CERT);
                            return sdkResult;
                        }
                    }
                    SignedAndEnvelopedData signedAndEnvelopedData = null;
                    try {
                        // The envelope is addressed to signCert's issuer and serial. The serial is
                        // passed as hex and parsed back, so 255 becomes 'ff' and then 255 again.
                        // Signing goes through Pkcs7Utils with raSignPriKey, isUseHsm, keyIndex
                        // and pwd, under the CA certificate's algorithm name.
                        signedAndEnvelopedData = buildSignedAndEnvelopedData(raSignPriKey, isUseHsm, caCert.getSigAlgName(), SdkCertUtils.getIssuerByX509Cert(signCert), privateKey, signCert.getSerialNumber().toString(16), keyIndex, pwd);
                    } catch (Exception e) {
                        logger.error("Build SignedAndEnvelopedData From Encryptedvalue Exception. ", e);
                        sdkResult.setError(ErrorEnum.BUILD_SIGNEDANDENVLOPEDDATA_FROM_ENCRYPTEDVALUE_EXCPTION);
                        return sdkResult;
                    }
                    // encPriKey holds the Base64 of the envelope's DER encoding.
                    userCertInfo.setEncPriKey(Base64.toBase64String(signedAndEnvelopedData.getDEREncoded()));
                }
            } else if (applyUserType == SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
                if (logger.isDebugEnabled()) {
                    logger.debug("管理类申请");
                }
                // Admin requests use the same cached BaseCMPInfo and the same certReqId rule as
                // normal users.
                String cmpInfo = caSdkRedisCacheManagerService.getCaSdkCmpInfo(transId);
                BaseCMPInfo baseCMPInfo = JsonUtils.json2Object(cmpInfo, BaseCMPInfo.class);
                if (baseCMPInfo == null) {
                    logger.info("================ No ra send transId.");
                    sdkResult.setError(ErrorEnum.NO_RA_SEND_TRANS_ID);
                    return sdkResult;
                }

                boolean isSignCert = false;
                // ~ 从缓存中获取证书请求，区别签名与加密证书读取不同的id
                long requestId = baseCMPInfo.getRequestId();

                // 当certReqId为非 -1 时，是签名证书，为-1时，是加密证书
                long receiveCertReqId = resp.getCertReqId().getValue().longValue();
                if(receiveCertReqId == requestId){
                    isSignCert = true;
                }else if(receiveCertReqId == -1){
                    isSignCert = false;
                }else {
                    logger.info("================== Received CertReqId is [{}] but should be [{}]", receiveCertReqId, requestId);
                    sdkResult.setError(ErrorEnum.RA_RECEIVED_CERT_REQ_ID_IS_ERROR);
                    return sdkResult;
                }

                // In admin mode the plain certificate may be absent when only an encrypted one was
                // sent. When it is present, it is checked and kept in signCert.
                if (cmpCertificate != null) {
                    SdkResult checkResult = checkCMPCert(caCert, cmpCertificate, userCertDN);
                    if (!checkResult.isSuccess()) {
                        sdkResult.setError(checkResult.getError());
                        return sdkResult;
                    }
                    signCert = (X509Certificate) checkResult.getInfo();
                }
                // A response matching requestId stores signCert. A -1 response instead wraps its
                // encrypted certificate in an SM2 envelope addressed to signCert. signCert must
                // already be set by an earlier response or by this response's plain certificate.
                // Otherwise the build throws inside the try and
                // BUILD_SIGNEDANDENVLOPEDDATA_FROM_ENCRYPTEDVALUE_EXCPTION is returned.
                if (isSignCert) {
                    String base64SignCert = SdkCertUtils.certToFullB64(signCert);
                    // 签名证书封装
                    managerCertInfo.setSignCert(base64SignCert);
                } else {
                    // getEncryptedCert() is read outside any try, so a -1 response without one
                    // throws. The caller reports that as RESOLVE_CERT_REP_MESSAGE_EXCEPTION.
                    EncryptedValue encryptedCert = EncryptedValue.getInstance(certifiedKeyPair.getCertOrEncCert().getEncryptedCert().getValue());
                    SM2EnvelopedData envelopedData = null;
                    try {
                        envelopedData = buildEnvelopedData(caCert.getSigAlgName(), SdkCertUtils.getIssuerByX509Cert(signCert), encryptedCert, signCert.getSerialNumber().toString(16));
                    } catch (Exception e) {
                        logger.error("Build SignedAndEnvelopedData From Encryptedvalue Exception.", e);
                        sdkResult.setError(ErrorEnum.BUILD_SIGNEDANDENVLOPEDDATA_FROM_ENCRYPTEDVALUE_EXCPTION);
                        return sdkResult;
                    }
                    // 加密证书封装
                    managerCertInfo.setEncEncCert(Base64.toBase64String(envelopedData.getEncoded()));
                }
            }
        }
        monitor.stop();
        // Only normal-user results are checked against the CA chain in extraCerts and given a
        // PKCS#7 chain; admin results skip this step.
        if(applyUserType == SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1){
            monitor.start("证书验签");
            SdkResult result = checkCMPCertAndBuildP7bCerts(pkiMessage.getExtraCerts(), signCert, encCert, isUseHsm);
            monitor.stop();
            if (!result.isSuccess()) {
                // On failure, the chain check's own result is returned as is, with its error and
                // no certificate info.
                return result;
            }
            userCertInfo.setExtraCertsP7b((String) result.getInfo());
        }

        // An applyUserType other than 1 or 2 still passes through the loop's status checks but
        // gets no info set.
        if (applyUserType == SdkConstants.APPLY_USER_TYPE_NORMAL_USER_1) {
            sdkResult.setInfo(userCertInfo);
        } else if (applyUserType == SdkConstants.APPLY_USER_TYPE_ADMIN_2) {
            logger.info("managerCertInfo=========== [{}]", SdkJsonUtils.object2Json(managerCertInfo));
            sdkResult.setInfo(managerCertInfo);
        }
        monitor.prettyPrint();

        return sdkResult;
    }

    // ~ 处理23: ErrorMsgContent
    public static SdkResult resolveErrorMsgContent(PKIBody body) {
        // Always returns an error. It is RA_CERT_ISSUE_STATUS_REVOKED when failInfo equals that
        // enum's code, and CA_OPEN_API_RETURN_PKI_ERROR_MSG otherwise. Only the status info's
        // failInfo and first status string are read. If either is absent, the call throws and
        // resolveVarietyRepMessage reports RESOLVE_ERROR_MSG_CONTENT_EXCEPTION.
        SdkResult sdkResult = new SdkResult();
        ErrorMsgContent errorMsgContent = (ErrorMsgContent) body.getContent();
        PKIStatusInfo info = errorMsgContent.getPKIStatusInfo();
        logger.info("========== CA返回的错误消息结构体 =========  errorCode:" + info.getFailInfo().intValue());
        logger.info("========== CA返回的错误消息结构体 =========  errorMsg:" + info.getStatusString().getStringAt(0));
        if(ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED.code == info.getFailInfo().intValue()){
            sdkResult.setError(ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED);
        }else{
            sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_PKI_ERROR_MSG);
        }
        return sdkResult;
    }

    // ~ 处理12: RevRepContent
    public static SdkResult resolveRevRepContent(PKIBody body) {
        SdkResult sdkResult = new SdkResult();
        RevRepContent revRepContent = (RevRepContent) body.getContent();
        PKIStatusInfo[] pkiStatusInfos = revRepContent.getStatus();
        // 接收Ca端回包，资源主机的状态
        // Only the first status entry counts, and 0 means success. An empty array throws, which
        // the caller maps to RESOLVE_REV_REP_CONTENT_EXCEPTION.
        if (PKIStatus.GRANTED == pkiStatusInfos[0].getStatus().intValue()) {
            logger.info("==========CA返回的撤销/冻结/解冻成功=========");
        } else {
            // Failure codes map as in resolveCertRepMessage: the ErrorEnum with that code, else
            // CA_ILLEGAL_REQUEST_PARAMETER for 10001, else CA_OPEN_API_INNER_EXCEPTION. A granted
            // status leaves the result with neither error nor info.
            String code = String.valueOf(pkiStatusInfos[0].getFailInfo().intValue());
            PKIFreeText pkiFreeTexts = pkiStatusInfos[0].getStatusString();
            String failInfo = pkiFreeTexts.getStringAt(0).toString();
            logger.info("==========CA返回的撤销/冻结/解冻失败=========原因： "+failInfo);

            ErrorEnum errorEnumByCode = ErrorEnum.getErrorEnumByCode(code);
            if(null != errorEnumByCode){
                sdkResult.setError(errorEnumByCode);
            }else if ("10001".equals(code)) {
                sdkResult.setError(ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER);
            }else{
                sdkResult.setError(ErrorEnum.CA_OPEN_API_INNER_EXCEPTION);
            }
        }

        return sdkResult;
    }

    // ~ 处理10-KeyRecRepContent(证书恢复)
    private static SdkResult resolveKeyRecRepContent(byte[] raSignPriKey, X509Certificate caCert, PKIBody body, String userCertDN, String raSignSn, int keyIndex, String pwd, boolean isUseHsm, PKIMessage pkiMessage)
            throws NamingException {
        // Checks the status, then takes the new signing certificate and the first keyPairHist
        // entry, which holds the old encryption certificate and its encrypted private key. Both
        // certificates must carry userCertDN. The private key is re-wrapped in a
        // SignedAndEnvelopedData addressed to the new signing certificate. Both certificates are
        // checked against extraCerts before the UserCertInfo is returned.
        SdkResult sdkResult = new SdkResult();
        KeyRecRepContent keyRecRepContent = (KeyRecRepContent) body.getContent();
        if (keyRecRepContent == null) {
            logger.info("============== No CertRepMessage for certificate received.");
            sdkResult.setError(ErrorEnum.NO_KEY_REC_REP_CONTENT_MESSAGE_RECEIVED);
            return sdkResult;
        }
        PKIStatusInfo pkiStatusInfo = keyRecRepContent.getStatus();
        if (pkiStatusInfo == null) {
            logger.info("No PKIStatusInfo for certificate received.");
            sdkResult.setError(ErrorEnum.NO_PKI_STATUS_INFO_FOR_RECEIVE);
            return sdkResult;
        }
        int pkiStatus = pkiStatusInfo.getStatus().intValue();
        // Rejected statuses map to error codes in the same way as in resolveCertRepMessage.
        if (PKIStatus.GRANTED != pkiStatus) {
            DERUTF8String stringAt = pkiStatusInfo.getStatusString().getStringAt(0);
            logger.error("Received Status is:{} but should be 0 because:{}", pkiStatus, stringAt);
            // 拿到错误信息后，转化错误码
            String failInfo = String.valueOf(pkiStatusInfo.getFailInfo().intValue());

            ErrorEnum errorEnumByCode = ErrorEnum.getErrorEnumByCode(failInfo);
            if(null != errorEnumByCode){
                sdkResult.setError(errorEnumByCode);
            }else if ("10001".equals(failInfo)) {
                sdkResult.setError(ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER);
            }else{
                sdkResult.setError(ErrorEnum.CA_OPEN_API_INNER_EXCEPTION);
            }
            return sdkResult;
        }
        // ~ 获取证书响应信息
        CMPCertificate newSigCert = keyRecRepContent.getNewSigCert();
        CertifiedKeyPair[] keyPairHist = keyRecRepContent.getKeyPairHist();
        // keyPairHist[0] is read before the newSigCert check. An empty history or a missing
        // private key therefore throws here, and the caller returns
        // RESOLVE_KEY_REC_REP_CONTENT_EXCEPTION.
        CertOrEncCert oldEncCert = keyPairHist[0].getCertOrEncCert();
        // ～ 获取恢复加密密钥对
        EncryptedValue encPriKey = EncryptedValue.getInstance(keyPairHist[0].getPrivateKey().getValue());

        UserCertInfo userCertInfo = new UserCertInfo();
        if (null == newSigCert) {
            logger.info("No NewSignCert for certificate received.");
            sdkResult.setError(ErrorEnum.NO_CERT_OR_ENC_CERT_FOR_RECEIVED);
            return sdkResult;
        }
        // The new signing certificate must carry userCertDN, and its parsed form becomes the
        // envelope recipient below.
        SdkResult checkResult = checkCMPCert(caCert, newSigCert, userCertDN);
        if (!checkResult.isSuccess()) {
            sdkResult.setError(checkResult.getError());
            return sdkResult;
        }
        X509Certificate signCert = (X509Certificate) checkResult.getInfo();
        String base64SignCert = SdkCertUtils.certToFullB64(signCert);
        userCertInfo.setSignCert(base64SignCert);
        // Without a plain old encryption certificate nothing more is built, and
        // NO_CERT_OR_ENC_CERT_FOR_RECEIVED is returned. That is the same code as for a missing new
        // signing certificate.
        if (null != oldEncCert && null != oldEncCert.getCertificate()) {
            checkResult = checkCMPCert(caCert, oldEncCert.getCertificate(), userCertDN);
            if (!checkResult.isSuccess()) {
                sdkResult.setError(checkResult.getError());
                return sdkResult;
            }
            X509Certificate encCert = (X509Certificate) checkResult.getInfo();
            String base64EncCert = SdkCertUtils.certToFullB64(encCert);
            userCertInfo.setEncCert(base64EncCert);
            if (encPriKey == null) {
                logger.info("No encPriKey for certificate received.");
                sdkResult.setError(ErrorEnum.NO_CERTIFIED_KEY_PAIR_FOR_RECEIVED);
                return sdkResult;
            }
            SignedAndEnvelopedData signedAndEnvelopedData = null;
            try {
                // The recipient is the new signing certificate, not the recovered encryption
                // certificate.
                signedAndEnvelopedData = buildSignedAndEnvelopedData(raSignPriKey, isUseHsm,caCert.getSigAlgName(), SdkCertUtils.getIssuerByX509Cert(signCert), encPriKey, signCert.getSerialNumber().toString(16), keyIndex, pwd);
            } catch (Exception e) {
                logger.error("Build SignedAndEnvelopedData From Encryptedvalue Exception.", e);
                sdkResult.setError(ErrorEnum.BUILD_SIGNEDANDENVLOPEDDATA_FROM_ENCRYPTEDVALUE_EXCPTION);
                return sdkResult;
            }
            userCertInfo.setEncPriKey(Base64.toBase64String(signedAndEnvelopedData.getDEREncoded()));
            // If the chain check fails, its result is returned as is and the assembled
            // userCertInfo is dropped.
            SdkResult result = checkCMPCertAndBuildP7bCerts(pkiMessage.getExtraCerts(), signCert, encCert, isUseHsm);
            if (result.isSuccess()) {
                userCertInfo.setExtraCertsP7b((String) result.getInfo());
                sdkResult.setInfo(userCertInfo);
                return sdkResult;
            }
            return result;
        } else {
            logger.info("No OldEncCert for certificate received.");
            sdkResult.setError(ErrorEnum.NO_CERT_OR_ENC_CERT_FOR_RECEIVED);
            return sdkResult;
        }
    }

    // ~ 校验extraCerts的证书并创建CA证书链
    private static SdkResult checkCMPCertAndBuildP7bCerts(CMPCertificate[] extraCerts, X509Certificate signCert, X509Certificate encCert, boolean isUseHsm) {
        // Treats extraCerts as the CA chain. Each entry is converted and collected, and until one
        // verifies the user certificates, its public key is tried as their issuer key. After
        // verifySuccess turns true, later entries are only collected. For example, with [root, sub
        // CA], the root fails, the sub CA verifies, and both end up in the chain. The result info
        // is the encoded PKCS#7 chain string.
        TimeMonitor monitor = new TimeMonitor("ra-openapi CmpMessageHelper检查用户证书并封装CA证书链");
        // ~ 验证遍历环境证书链
        if (extraCerts != null && extraCerts.length > 0) {
            // ~ 遍历证书链
            if (logger.isDebugEnabled()) {
                logger.debug("extraCerts.length:[{}]", extraCerts.length);
            }
            List<X509Certificate> extraCertsList = new ArrayList<X509Certificate>();
            boolean verifySuccess = false;
            X509Certificate x509Certificate = null;
            for (CMPCertificate extraCert : extraCerts) {
                try {
                    monitor.start("证书转换");
                    // A certificate that cannot be converted ends the whole check, even if an
                    // earlier entry already verified.
                    x509Certificate = GMSSLX509Utils.convertCertificate(extraCert.getX509v3PKCert());
                    monitor.stop();
                } catch (Exception e) {
                    logger.error("证书格式转换异常", e);
                    return SdkResult.failure(ErrorEnum.CMP_CERT_ENCODE_EXCEPTION);
                }

                // Every extra certificate is added to the chain after this block, whether or not
                // it verified. A verifier exception returns at once instead of trying the next
                // entry.
                if (!verifySuccess) {
                    try {
                        // ~ RA验证用户的签名证书
                        monitor.start("签名证书校验");

                        String signCertOid = signCert.getSigAlgOID();
                        // Ed25519 signing certificates are always verified with BouncyCastle, even
                        // when isUseHsm is set. Other algorithms follow isUseHsm.
                        if(isUseHsm && !EdECObjectIdentifiers.id_Ed25519.getId().equals(signCertOid)){
                            verifySuccess = SdkHsmUtils.verifyCertByYunHsm(signCert, x509Certificate.getPublicKey());
                        }else{
                            verifySuccess = SdkHsmUtils.verifyCertByBC(signCert, x509Certificate.getPublicKey());
                        }

                        monitor.stop();
                        // With an encryption certificate, both certificates must verify against
                        // the same issuer key. The && skips the second verification when the first
                        // already failed.
                        if (encCert != null) {
                            // ~ RA验证用户的加密证书
                            monitor.start("加密证书校验");
                            if (isUseHsm) {
                                verifySuccess = verifySuccess
                                        && SdkHsmUtils.verifyCertByYunHsm(encCert, x509Certificate.getPublicKey());
                            } else {
                                verifySuccess = verifySuccess
                                        && SdkHsmUtils.verifyCertByBC(encCert, x509Certificate.getPublicKey());
                            }
                            monitor.stop();
                        }
                    } catch (Exception e) {
                        logger.error("用户证书格式验证失败", e);
                        return SdkResult.failure(ErrorEnum.USER_CERT_VERIFY_FAIL);
                    }
                }

                // ~ 将CA证书放入数组
                extraCertsList.add(x509Certificate);
            }
            // No entry in extraCerts verified the user certificates.
            if (!verifySuccess) {
                logger.error("用户证书格式验证失败");
                return SdkResult.failure(ErrorEnum.USER_CERT_VERIFY_FAIL);
            }
            // ~ 封装证书链并编码返回
            String extraCertsP7b;
            // The collected certificates are sorted by SdkCertUtils before Pkcs7Utils encodes them
            // as one chain string.
            try {
                monitor.start("p7b封装");
                // 将CA证书链按公钥sort
                extraCertsList = SdkCertUtils.sortCerts(extraCertsList);
                extraCertsP7b = Pkcs7Utils.createCertChainByCerts(extraCertsList);
                monitor.stop();
            } catch (Exception e) {
                logger.error("sdk接口-封装证书链异常", e);
                return SdkResult.failure(ErrorEnum.BUILD_TRAIN_CERT_P7b_IS_ERROR);
            }
            monitor.prettyPrint();
            return SdkResult.success(extraCertsP7b);
        }
        // A null or empty extraCerts is reported as a missing CA chain.
        logger.error("缺少CA证书链");
        return SdkResult.failure(ErrorEnum.CA_CERTS_NOT_EXIST);
    }

    // ~ CertConfirmContent
    public static CertConfirmContent genCertConfirmContent(String hash, long certReqId) {
        // certHash is the hash string's bytes in the default charset.
        CertStatus certStatus = new CertStatus(hash.getBytes(), BigInteger.valueOf(certReqId));
        // Holds exactly one CertStatus. certReqId names the request being confirmed, and certHash
        // is the hash string's bytes in the default charset. No status info is included, which CMP
        // reads as acceptance.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certStatus);
        CertConfirmContent certConfirmContent = CertConfirmContent.getInstance(new DERSequence(v));
        return certConfirmContent;
    }

    // ~ RevReqContent
    public static RevReqContent genRevReqContent(String caDN, String userCertDN, String signSn) throws NamingException {
        // The template names the certificate to revoke by issuer DN and serial only. signSn is
        // hexadecimal, so '1f' becomes serial 31, and a non-hex string throws
        // NumberFormatException.
        CertTemplateBuilder certTemplateBuilder = new CertTemplateBuilder();
        certTemplateBuilder.setIssuer(DnUtil.getRFC4519X500Name(caDN));
        certTemplateBuilder.setSerialNumber(new ASN1Integer(new BigInteger(signSn, 16)));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certTemplateBuilder.build());
        // RevDetails is parsed from a one-element sequence holding only the template, so the
        // request covers one certificate and carries no CRL entry details.
        RevDetails revDetails = RevDetails.getInstance(new DERSequence(v));
        RevReqContent revReqContent = new RevReqContent(revDetails);
        return revReqContent;
    }

    // ~ ErrorMsgContent
    public static ErrorMsgContent genErrorMsgContent(PKIStatus pkiStatus, int errorCode, String errorDetails) {
        // Status only, with no status string or failInfo. The errorCode and detail text go into
        // ErrorMsgContent's own fields. genErrorPKIMsg uses this form with PKIStatus.rejection.
        PKIFreeText pkiFreeText = new PKIFreeText(errorDetails);
        PKIStatusInfo pkiStatusInfo = new PKIStatusInfo(pkiStatus);
        ErrorMsgContent errorMessage = new ErrorMsgContent(pkiStatusInfo, new ASN1Integer(errorCode), pkiFreeText);
        return errorMessage;
    }

    // ~ ErrorMsgContent
    public static ErrorMsgContent genErrorMsgContent(int pkiStatus, String statusString, int failInfo, int errorCode,
            String errorDetails) {
        // The full form: failInfo becomes a PKIFailureInfo bit string, statusString goes into the
        // status info, and errorDetails goes into the content. PKIStatus.getInstance takes the
        // numeric status, for example 2 for rejection.
        PKIFailureInfo pkiFailureInfo = new PKIFailureInfo(failInfo);
        PKIFreeText pkiFreeText = new PKIFreeText(statusString);
        // 设置 PKIStatusInfo 对象
        PKIStatusInfo pkiStatusInfo = new PKIStatusInfo(PKIStatus.getInstance(pkiStatus), pkiFreeText, pkiFailureInfo);
        // 架设ErrorDetails
        PKIFreeText errorDetailsPkiFreeText = new PKIFreeText(errorDetails);
        ErrorMsgContent errorMessage = new ErrorMsgContent(pkiStatusInfo, new ASN1Integer(errorCode),
                errorDetailsPkiFreeText);
        return errorMessage;
    }

    /**
     * Gets the bytes to be used during protection generation or verification.
     *
     * @param msg The message about to be sent or that is received.
     * @return A byte array containing the header and body.
     */
    public static byte[] getProtectedBytes(PKIMessage msg) {
        // Uses the header and body as parsed, so verification runs over their re-encoding rather
        // than over the received bytes.
        return getProtectedBytes(msg.getHeader(), msg.getBody());
    }

    /**
     * Gets the bytes to be used during protection generation or verification.
     *
     * @param header The {@link PKIHeader} to incorporate in the result.
     * @param body The {@link PKIBody} to incorporate in the result.
     * @return A byte array containing the given {@code header} and given {@code body}.
     */
    public static byte[] getProtectedBytes(PKIHeader header, PKIBody body) {
        // Encodes SEQUENCE { header, body }, the part that CMP protection covers. genPKIMessage
        // signs it and checkCmpHeaderAndSign verifies it, so both sides must build it the same
        // way. An encoding failure is logged and null is returned.
        byte[] res = null;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(header);
        v.add(body);
        ASN1Encodable protectedPart = new DERSequence(v);
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ASN1OutputStream out = ASN1OutputStream.create(bao);
            out.writeObject(protectedPart);
            res = bao.toByteArray();
        } catch (Exception ex) {
            logger.error(ex.getLocalizedMessage(), ex);
        }
        return res;
    }

    /**
     * Builds a Base64 PKCS#10 request from a DER SubjectPublicKeyInfo and a DN string, with no
     * attributes. Line breaks are stripped from the Base64 output. Any exception is logged, and an
     * empty string is returned instead of throwing.
     */
    public static String createP10FromPubKeyDer(byte[] pubDer, String dn, String caAlg) {
        String p10;
        try {
            // pubDer must be a DER SEQUENCE holding the algorithm and key bit string, otherwise
            // the parse throws and the empty result is returned.
            ASN1Sequence seq = ASN1Sequence.getInstance(pubDer);
            SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(seq);
            CertificationRequestInfo requestInfo = new CertificationRequestInfo(new X509Name(dn), spi, null);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ASN1OutputStream derOutStream = ASN1OutputStream.create(outStream);
            derOutStream.writeObject(requestInfo);
            byte[] tbsdata = outStream.toByteArray();
            DERBitString dbs = new DERBitString(tbsdata);
            CertificationRequest cr = new CertificationRequest(requestInfo, new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.4")), dbs);
            ByteArrayOutputStream requestOutStream = new ByteArrayOutputStream();
            ASN1OutputStream requestDerOutStream = ASN1OutputStream.create(requestOutStream);
            requestDerOutStream.writeObject(cr);
            byte[] p10data = requestOutStream.toByteArray();
            p10 = new String(Base64.encode(p10data)).replace("\n", "").replaceAll("\r", "");
        } catch (Exception e) {
            logger.error("P10异常 ", e);
            p10 = "";
        }

        return p10;
    }

    // ~ 检查数字证书响应是否正确
    private static SdkResult checkCMPCert(X509Certificate caCert, CMPCertificate cmpCertificate, String userCertDN)
            throws NamingException {
        // Returns the parsed certificate as info only when it is present, encodes to non-empty DER
        // and parses, its subject equals userCertDN after RFC 4519 normalisation ignoring case,
        // and caCert is non-null. The issuer signature is not checked here; for normal users,
        // checkCMPCertAndBuildP7bCerts checks it against extraCerts.
        SdkResult sdkResult = new SdkResult();
        if (cmpCertificate == null) {
            logger.info("No X509CertificateStructure for certificate received.");
            sdkResult.setError(ErrorEnum.NO_X509_CERT_FOR_RECEIVED);
            return sdkResult;
        }
        byte[] encoded = new byte[0];
        try {
            encoded = cmpCertificate.getEncoded();
            if (encoded == null || encoded.length <= 0) {
                logger.info("No encoded certificate received");
                sdkResult.setError(ErrorEnum.NO_ENCODE_CERT_FOR_RECEIVED);
                return sdkResult;
            }
        } catch (IOException e) {
            logger.error("CMPCertificate Encode Exception.", e);
            sdkResult.setError(ErrorEnum.CMP_CERT_ENCODE_EXCEPTION);
            return sdkResult;
        }

        X509Certificate cert = null;
        // ~ 检查证书DN是否与申请数字证书中一致
        try {
            // SdkCertUtils parses the DER. A parse failure becomes NOT_POSSIBLE_TO_CREATE_CERT
            // rather than propagating.
            cert = SdkCertUtils.convertDerCertToCert(encoded);
        } catch (Exception e) {
            logger.error("Not possible to create certificate.", e);
            sdkResult.setError(ErrorEnum.NOT_POSSIBLE_TO_CREATE_CERT);
            return sdkResult;
        }
        String certDN = SdkCertUtils.getSubjectByX509Cert(cert);
        userCertDN = DnUtil.getRFC4519X500Name(userCertDN).toString();
        if (!certDN.equalsIgnoreCase(userCertDN)) {
            logger.error("Subject is:[{}] but should be:[{}]", certDN, userCertDN);
            sdkResult.setError(ErrorEnum.RECEIVE_SUBJECT_DN_IS_NOT_SAME_APPLY);
            return sdkResult;
        }

        // caCert is tested only after the subject check, so a DN mismatch is reported even when
        // caCert is missing.
        if (caCert == null) {
            sdkResult.setError(ErrorEnum.CA_CERT_INFO_IS_ERROR);
            return sdkResult;
        }
        sdkResult.setInfo(cert);
        return sdkResult;
    }

    // ~生成信封加密data
    private static SignedAndEnvelopedData buildSignedAndEnvelopedData(byte[] raSignPriKey, boolean isUseHsm, String caAlg, String issuerCaCertDn, EncryptedValue encryptedValue, String recipSignSn, int keyIndex,
            String pwd) throws Exception {
        // ~ SignedAndEnvelopedData
        // version INTEGER
        ASN1Integer version = new ASN1Integer(1);
        // digestAlgorithms DigestAlgorithmIdentifiers
        ASN1Set digestAlgorithms = null;
        // An RSA CA algorithm declares its own digest, as the signer info does. Everything else declares SM3.
        if ("SHA-1withRSA".equalsIgnoreCase(caAlg) || "SHA1withRSA".equalsIgnoreCase(caAlg) || "SHA256withRSA".equalsIgnoreCase(caAlg) || "SHA512withRSA".equalsIgnoreCase(caAlg)) {
            digestAlgorithms = new DERSet(new AlgorithmIdentifier("SHA256withRSA".equalsIgnoreCase(caAlg) ? DigestObjectIdentifiers.sha256
                    : "SHA512withRSA".equalsIgnoreCase(caAlg) ? DigestObjectIdentifiers.sha512 : DigestObjectIdentifiers.sha1));
        } else {
            digestAlgorithms = new DERSet(new AlgorithmIdentifier(DigestObjectIdentifiers.sm3));
        }
        // ~ recipientInfos RecipientInfos
        RecipientIdentifier rid = new RecipientIdentifier(new IssuerAndSerialNumber(
                DnUtil.getRFC4519X500Name(issuerCaCertDn), new BigInteger(recipSignSn, 16)
        ));

        // The key transport info reuses the CA's key algorithm and encrypted symmetric key
        // unchanged; only the recipient identifier is new, so nothing is decrypted or
        // re-encrypted. The content info likewise copies the EncryptedValue's symmetric algorithm
        // and ciphertext under the SM4 content type.
        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(rid, encryptedValue.getKeyAlg(),
                new DEROctetString(encryptedValue.getEncSymmKey().getOctets() ));
        // RecipientInfos
        ASN1Set recipientInfos = new DERSet(keyTransRecipientInfo);

        // ~ encryptedContentInfo encryptedContentInfo
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(SymmetryObjectIdentifiers.sm4, encryptedValue.getSymmAlg(),
                new DEROctetString(encryptedValue.getEncValue().getOctets()));
        // ~ 生成签名数据DER编码
        byte[] mergeData = SdkCertUtils.byteMergerAll(version.getEncoded(), recipientInfos.getEncoded(), digestAlgorithms.getEncoded(), encryptedContentInfo.getEncoded());
        // The signed bytes are the DER encodings of version, recipientInfos, digestAlgorithms and
        // encryptedContentInfo, concatenated in that order. Reordering them would change the
        // signature. Pkcs7Utils receives the RA key or HSM parameters, the CA algorithm name, the
        // issuer DN and the recipient serial to build the signer infos.
        ASN1Set signerInfos = Pkcs7Utils.makeSignerInfos(raSignPriKey, isUseHsm, caAlg, issuerCaCertDn,
                                                         new BigInteger(recipSignSn, 16), keyIndex, pwd, mergeData);

        // The fields are passed in the same order in which they were signed above.
        SignedAndEnvelopedData envelopedData = new SignedAndEnvelopedData(
                version,
                recipientInfos,
                digestAlgorithms,
                encryptedContentInfo,
                null,
                null,
                signerInfos
        );
        return envelopedData;
    }

    private static SM2EnvelopedData buildEnvelopedData(String caAlg, String issuerCaCertDn, EncryptedValue encryptedValue, String recipSignSn) throws Exception{
        logger.info("caAlg:{}, issuerCaCertDn:{},recipSignSn:{},encryptedValue:{}", caAlg, issuerCaCertDn, recipSignSn,Base64.toBase64String(encryptedValue.getEncoded()));
        // ~ SignedAndEnvelopedData
        // version INTEGER
        ASN1Integer version = new ASN1Integer(1);
        // ~ recipientInfos RecipientInfos
        RecipientIdentifier rid = new RecipientIdentifier(new IssuerAndSerialNumber(
                DnUtil.getRFC4519X500Name(issuerCaCertDn), new BigInteger(recipSignSn, 16)
        ));

        // Recipient and content are built the same way as in buildSignedAndEnvelopedData, but with
        // no signature and no digest algorithms, giving a version 1 SM2EnvelopedData.
        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(rid, encryptedValue.getKeyAlg(),
                new DEROctetString(encryptedValue.getEncSymmKey().getOctets() ));
        // RecipientInfos
        ASN1Set recipientInfos = new DERSet(keyTransRecipientInfo);

        // ~ encryptedContentInfo encryptedContentInfo
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(SymmetryObjectIdentifiers.sm4, encryptedValue.getSymmAlg(),
                new DEROctetString(encryptedValue.getEncValue().getOctets()));

        SM2EnvelopedData envelopedData = new SM2EnvelopedData(
                version,
                recipientInfos,
                encryptedContentInfo
        );
        return envelopedData;
    }

    /**
     * Returns 16 bytes filled by java.security.SecureRandom.
     */
    public static byte[] genRandomByHsm(int length) {
        byte[] normalSenderNonce = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(normalSenderNonce);
        return normalSenderNonce;
    }

}
