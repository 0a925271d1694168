/*
 * Stand-in for the CA server's open API, which can't be had here. It runs in-process on
 * 127.0.0.1 (plain HTTP, or HTTPS with a certificate its CA issues for 127.0.0.1), keeps its state
 * in memory and does the CA's work with Bouncy Castle: it makes its CA and an RA signing
 * certificate at start, checks the RA's signed requests, answers CMP messages under
 * /ca-openapi/v1/cmp by issuing, updating, revoking, freezing, unfreezing and recovering real
 * certificates, and answers the queries under /ca-openapi/v1/api from that state.
 */
package com.ralvalor.pki.ca;

import com.alibaba.fastjson.JSON;
import com.ralvalor.ca.bean.CertCoreExtendInfoOriginVO;
import com.ralvalor.ca.bean.ExtensionAttr;
import com.ralvalor.ca.constant.SdkConstants;
import com.ralvalor.ca.error.ErrorBean;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.helper.CmpMessageHelper;
import com.ralvalor.ca.pkcs7.Pkcs7Utils;
import com.ralvalor.ca.utils.OpenApiReqSignDataUtil;
import com.ralvalor.ca.vo.FreeText;
import com.ralvalor.pki.gmssl.crypto.utils.GMSSLSM2EncryptUtils;
import com.ralvalor.pki.ra.core.util.cert.DnUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedKey;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

public class StandInCaServer implements AutoCloseable {

    /** The CA's code for an illegal request parameter (unknown serial, template, transaction). */
    public static final int ILLEGAL_REQUEST_PARAMETER = 10001;
    /** The CA's code for a request whose sn, time or sign header fails. */
    public static final int SIGNATURE_REFUSED = 10003;
    /** The id of the one CA this server runs. */
    public static final long CA_ID = 1L;
    /** The template RA operator certificates are issued from. */
    public static final String OPERATOR_TEMPLATE = "temp_manage.1";

    private static final Provider BC = new BouncyCastleProvider();
    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    private static final ASN1ObjectIdentifier SM2_ENCRYPT = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
    private static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String sigAlg;
    private final X500Name caName;
    private final KeyPair caKeyPair;
    private final X509Certificate caCert;
    private final KeyPair raKeyPair;
    private final X509Certificate raCert;
    private final HttpServer server;

    private final Map<String, X509Certificate> raCerts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> nonces = new ConcurrentHashMap<>();
    private final Map<String, IssuedCert> issued = new ConcurrentHashMap<>();
    private final Map<String, Object[]> encKeyPairs = new ConcurrentHashMap<>();
    private final Map<String, String> raErrors = new ConcurrentHashMap<>();
    private final Map<String, Template> templates = new ConcurrentHashMap<>();
    private final String raBaseDn;

    /** A certificate template: its number, name and parameters. */
    public static class Template {
        private final String tempNo;
        private final String name;
        private final List<ExtensionAttr> paras;

        Template(String tempNo, String name, ExtensionAttr para) {
            this.tempNo = tempNo;
            this.name = name;
            this.paras = Collections.singletonList(para);
        }

        public String getTempNo() {
            return tempNo;
        }

        public String getName() {
            return name;
        }

        public List<ExtensionAttr> getParas() {
            return paras;
        }
    }

    /** A certificate the CA issued and the state it tracks for it. */
    static class IssuedCert {
        final X509Certificate cert;
        final String transId;
        volatile boolean confirmed;
        volatile boolean frozen;
        volatile boolean revoked;
        /** A device's encryption key, certified beside this signing certificate. */
        volatile PublicKey encKey;

        IssuedCert(X509Certificate cert, String transId) {
            this.cert = cert;
            this.transId = transId;
        }
    }

    public StandInCaServer(String sigAlg, String caDn, boolean tls) throws Exception {
        this(sigAlg, caDn, "C = CN", tls);
    }

    /**
     * Makes a CA for sigAlg (SHA256withRSA, SM3withSM2, SHA256withECDSA, …) and caDn, an RA
     * signing certificate under raBaseDn, and starts serving on 127.0.0.1 on a free port.
     */
    public StandInCaServer(String sigAlg, String caDn, String raBaseDn, boolean tls) throws Exception {
        // The SDK expects its caller to have registered Bouncy Castle, as the CA's and the RA
        // operator's side does here before any certificate is made.
        Security.addProvider(BC);
        this.sigAlg = sigAlg;
        this.raBaseDn = raBaseDn;
        this.caName = DnUtil.getRFC4519X500Name(caDn);
        this.caKeyPair = generateKeyPair(sigAlg);
        this.caCert = issue(caName, caKeyPair.getPublic(), new Date(), days(3650), new Extensions(new Extension[]{
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded())}));
        this.raKeyPair = generateKeyPair(sigAlg);
        this.raCert = issue(DnUtil.getRFC4519X500Name("CN = stand-in RA," + raBaseDn), raKeyPair.getPublic(), new Date(), days(365), null);
        raCerts.put(hex(raCert.getSerialNumber()), raCert);
        templates.put("temp_no.1", new Template("temp_no.1", "用户证书模板", attr(Extension.privateKeyUsagePeriod, "365")));
        templates.put(OPERATOR_TEMPLATE, new Template(OPERATOR_TEMPLATE, "RA操作员证书模板",
                attr(Extension.extendedKeyUsage, KeyPurposeId.id_kp_clientAuth.getId())));
        if (tls) {
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/ca-openapi/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public X509Certificate getCaCert() {
        return caCert;
    }

    public X509Certificate[] getCaCerts() {
        return new X509Certificate[]{caCert};
    }

    public String getCaDn() {
        return caName.toString();
    }

    /** The RA signing certificate's serial in hex, as the sn header and FreeText.raSignSn carry it. */
    public String getRaSignSn() {
        return hex(raCert.getSerialNumber());
    }

    public KeyPair getRaKeyPair() {
        return raKeyPair;
    }

    /** The RA private key as PKCS#8 bytes. */
    public byte[] getRaPrivateKey() {
        return raKeyPair.getPrivate().getEncoded();
    }

    /** The error code and text the RA sent for a transaction, as "code text". */
    public String getRaError(String transId) {
        return raErrors.get(transId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/ca-openapi/v1/api/interface/test")) {
                String chainHash = String.valueOf(Pkcs7Utils.createCertChainByCerts(Arrays.asList(caCert)).hashCode());
                if (chainHash.equals(query(exchange, "certChainHash"))) {
                    send(exchange, 200, new byte[0]);
                } else {
                    sendError(exchange, 400, ErrorEnum.CA_CERT_CHAIN_HASH_NOT_MATCH.code, ErrorEnum.CA_CERT_CHAIN_HASH_NOT_MATCH.desc);
                }
                return;
            }
            if (!authenticated(exchange, path, body)) {
                sendError(exchange, 401, SIGNATURE_REFUSED, "请求签名验证失败");
                return;
            }
            if (path.equals("/ca-openapi/v1/cmp") && "GET".equals(method)) {
                String transId = query(exchange, "transId");
                byte[] nonce = new byte[16];
                RANDOM.nextBytes(nonce);
                nonces.put(transId, nonce);
                send(exchange, 200, Base64.encode(nonce));
            } else if (path.equals("/ca-openapi/v1/cmp") && "POST".equals(method)) {
                send(exchange, 200, Base64.encode(answer(PKIMessage.getInstance(body)).getEncoded()));
            } else if (path.equals("/ca-openapi/v1/api/ra/login") && "POST".equals(method)) {
                IssuedCert cert = issued.get(String.valueOf(JSON.parseObject(new String(body, StandardCharsets.UTF_8)).get("sn")).toLowerCase());
                if (cert == null || cert.frozen || status(cert) > SdkConstants.CERT_STATUS_NORMAL_1) {
                    sendError(exchange, 401, ILLEGAL_REQUEST_PARAMETER, "证书不可用于登录");
                } else {
                    Map<String, Object> login = new LinkedHashMap<>();
                    login.put("subject", subject(cert.cert));
                    login.put("status", status(cert));
                    login.put("frozen", cert.frozen);
                    send(exchange, 200, Base64.encode(JSON.toJSONString(login).getBytes(StandardCharsets.UTF_8)));
                }
            } else if (path.startsWith("/ca-openapi/v1/api/") && "GET".equals(method)) {
                String answer = apiAnswer(path.substring("/ca-openapi/v1/api/".length()));
                if (answer == null) {
                    sendError(exchange, 404, ILLEGAL_REQUEST_PARAMETER, "not found: " + path);
                } else {
                    send(exchange, 200, Base64.encode(answer.getBytes(StandardCharsets.UTF_8)));
                }
            } else {
                sendError(exchange, 404, ILLEGAL_REQUEST_PARAMETER, "no such route: " + path);
            }
        } catch (Exception e) {
            sendError(exchange, 500, 10000, String.valueOf(e));
        }
    }

    /** The text a GET under /v1/api answers with, or null when what it names is unknown. */
    private String apiAnswer(String route) throws Exception {
        String last = route.substring(route.lastIndexOf('/') + 1);
        IssuedCert cert = issued.get(last.toLowerCase());
        if (route.startsWith("userCAFileTime/")) {
            return String.valueOf(CA_ID).equals(last) ? String.valueOf(caCert.getNotAfter().getTime()) : null;
        } else if (route.equals("userCA/list")) {
            Map<String, Object> ca = new LinkedHashMap<>();
            ca.put("id", CA_ID);
            ca.put("name", IETFUtils.valueToString(caName.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
            ca.put("dn", caName.toString());
            return JSON.toJSONString(Collections.singletonList(ca));
        } else if (route.equals("ra/baseDn")) {
            return raBaseDn;
        } else if (route.startsWith("cert/download/") && cert != null) {
            return Base64.toBase64String(cert.cert.getEncoded());
        } else if ((route.startsWith("cert/status/") || route.startsWith("cert/detail/")) && cert != null) {
            Map<String, Object> answer = new LinkedHashMap<>();
            if (route.startsWith("cert/detail/")) {
                answer.put("subject", subject(cert.cert));
                answer.put("issuer", caName.toString());
                answer.put("serial", hex(cert.cert.getSerialNumber()));
                answer.put("notBefore", cert.cert.getNotBefore().getTime());
                answer.put("notAfter", cert.cert.getNotAfter().getTime());
            }
            answer.put("status", status(cert));
            answer.put("frozen", cert.frozen);
            return JSON.toJSONString(answer);
        } else if (route.equals("template/list")) {
            return JSON.toJSONString(new ArrayList<>(templates.values()));
        } else if (route.startsWith("template/detail/") && templates.containsKey(last)) {
            return JSON.toJSONString(templates.get(last));
        } else if (route.equals("template/manage")) {
            return JSON.toJSONString(templates.get(OPERATOR_TEMPLATE));
        } else if (route.startsWith("template/coreExtend/") && String.valueOf(CA_ID).equals(last)) {
            CertCoreExtendInfoOriginVO coreExtend = new CertCoreExtendInfoOriginVO();
            coreExtend.setCaId(CA_ID);
            coreExtend.setCoreExtendList(new ArrayList<>());
            for (Template template : templates.values()) {
                coreExtend.getCoreExtendList().addAll(template.getParas());
            }
            return JSON.toJSONString(coreExtend);
        }
        return null;
    }

    /** The certificate's state as a SdkConstants CERT_STATUS_* number. */
    private static int status(IssuedCert cert) {
        if (cert.revoked) {
            return SdkConstants.CERT_STATUS_REVOKED_3;
        } else if (cert.cert.getNotAfter().before(new Date())) {
            return SdkConstants.CERT_STATUS_EXPIRED_2;
        }
        return cert.confirmed ? SdkConstants.CERT_STATUS_NORMAL_1 : SdkConstants.CERT_STATUS_NO_CONFIRM_0;
    }

    private static String subject(X509Certificate cert) {
        return X500Name.getInstance(RFC4519Style.INSTANCE, cert.getSubjectX500Principal().getEncoded()).toString();
    }

    private static ExtensionAttr attr(ASN1ObjectIdentifier oid, String value) {
        ExtensionAttr attr = new ExtensionAttr();
        attr.setAttrOid(oid.getId());
        attr.setAttrValue(value);
        return attr;
    }

    private boolean authenticated(HttpExchange exchange, String path, byte[] body) throws Exception {
        String sn = exchange.getRequestHeaders().getFirst("sn");
        String time = exchange.getRequestHeaders().getFirst("time");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        X509Certificate ra = sn == null ? null : raCerts.get(sn.toLowerCase());
        if (ra == null || time == null || sign == null) {
            return false;
        }
        String data = "POST".equals(exchange.getRequestMethod())
                ? OpenApiReqSignDataUtil.buildPostReqSignData(sn, time, body)
                : OpenApiReqSignDataUtil.buildGetReqSignData(sn, time, path);
        return verifies(sigAlg, ra.getPublicKey(), Base64.decode(data), Base64.decode(sign));
    }

    private PKIMessage answer(PKIMessage request) throws Exception {
        PKIHeader header = request.getHeader();
        String transId = new String(header.getTransactionID().getOctets());
        FreeText freeText = header.getFreeText() == null ? new FreeText()
                : JSON.parseObject(header.getFreeText().getStringAtUTF8(0).getString(), FreeText.class);
        X509Certificate ra = freeText.getRaSignSn() == null ? null : raCerts.get(freeText.getRaSignSn().toLowerCase());
        if (ra == null || !verifies(header.getProtectionAlg().getAlgorithm().getId(), ra.getPublicKey(),
                CmpMessageHelper.getProtectedBytes(request), request.getProtection().getBytes())) {
            return reply(header, errorBody(ErrorEnum.GMSSL_VERIFY_SIGN_DATA_IS_ERROR.code, "消息保护验证失败"));
        }
        byte[] nonce = nonces.get(transId);
        if (nonce == null || header.getRecipNonce() == null
                || !Arrays.equals(nonce, header.getRecipNonce().getOctets())) {
            return reply(header, errorBody(ErrorEnum.RECIPIENT_NONCE_NOT_THE_SAME_AS_WE_SENT.code, "recipNonce不是CA下发的随机数"));
        }
        PKIBody body = request.getBody();
        switch (body.getType()) {
            case PKIBody.TYPE_INIT_REQ:
                return reply(header, new PKIBody(PKIBody.TYPE_INIT_REP, certRep(transId, freeText, CertReqMessages.getInstance(body.getContent()), null)));
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                IssuedCert old = freeText.getSignSn() == null ? null : issued.get(freeText.getSignSn().toLowerCase());
                return reply(header, new PKIBody(PKIBody.TYPE_KEY_UPDATE_REP, certRep(transId, freeText, CertReqMessages.getInstance(body.getContent()), old)));
            case PKIBody.TYPE_KEY_RECOVERY_REQ:
                return reply(header, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, keyRecRep(transId, freeText, CertReqMessages.getInstance(body.getContent()))));
            case PKIBody.TYPE_REVOCATION_REQ:
                return reply(header, new PKIBody(PKIBody.TYPE_REVOCATION_REP, revRep(freeText, RevReqContent.getInstance(body.getContent()))));
            case PKIBody.TYPE_CERT_CONFIRM:
                for (IssuedCert cert : issued.values()) {
                    if (transId.equals(cert.transId)) {
                        cert.confirmed = true;
                    }
                }
                return reply(header, new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE));
            case PKIBody.TYPE_ERROR:
                ErrorMsgContent error = ErrorMsgContent.getInstance(body.getContent());
                raErrors.put(transId, error.getErrorCode().getValue() + " " + error.getErrorDetails().getStringAtUTF8(0).getString());
                return reply(header, new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE));
            default:
                return reply(header, errorBody(ILLEGAL_REQUEST_PARAMETER, "unsupported body type " + body.getType()));
        }
    }

    private CertRepMessage certRep(String transId, FreeText freeText, CertReqMessages messages, IssuedCert superseded) throws Exception {
        CertReqMsg[] requests = messages.toCertReqMsgArray();
        if (freeText.getTempInfo() == null || !templates.containsKey(freeText.getTempInfo().tempNo)) {
            return new CertRepMessage(null, new CertResponse[]{new CertResponse(requests[0].getCertReq().getCertReqId(),
                    rejection(ILLEGAL_REQUEST_PARAMETER, "unknown template"))});
        }
        boolean device = Integer.valueOf(2).equals(freeText.getApplyUserType());
        PublicKey signingKey = null;
        for (CertReqMsg request : requests) {
            if (request.getCertReq().getCertReqId().getValue().longValue() != -1) {
                signingKey = publicKey(request.getCertReq().getCertTemplate(), superseded);
            }
        }
        List<CertResponse> responses = new ArrayList<>();
        IssuedCert signing = null;
        for (CertReqMsg request : requests) {
            CertTemplate template = request.getCertReq().getCertTemplate();
            ASN1Integer certReqId = request.getCertReq().getCertReqId();
            boolean encryption = device && certReqId.getValue().longValue() == -1;
            // A device update's encryption request without a key renews the superseded one's
            // encryption key; a device that has none gets no encryption certificate.
            PublicKey publicKey = encryption && template.getPublicKey() == null
                    ? (superseded == null ? null : superseded.encKey) : publicKey(template, superseded);
            if (publicKey == null) {
                continue;
            }
            X509Certificate cert = issueFromTemplate(template, publicKey, transId);
            if (!encryption) {
                signing = issued.get(hex(cert.getSerialNumber()));
            } else if (signing != null) {
                signing.encKey = publicKey;
            }
            CertOrEncCert certOrEncCert = encryption
                    ? new CertOrEncCert(new EncryptedKey(wrap(cert.getEncoded(), signingKey)))
                    : new CertOrEncCert(CMPCertificate.getInstance(cert.getEncoded()));
            responses.add(new CertResponse(certReqId, accepted(), new CertifiedKeyPair(certOrEncCert), null));
            if (!device && SM3_WITH_SM2.equals(template.getSigningAlg().getAlgorithm())) {
                KeyPair encKeyPair = generateKeyPair("SM3withSM2");
                X509Certificate encCert = issue(template.getSubject(), encKeyPair.getPublic(), new Date(), cert.getNotAfter(),
                        new Extensions(new Extension(Extension.keyUsage, false, new KeyUsage(KeyUsage.keyEncipherment
                                | KeyUsage.dataEncipherment | KeyUsage.keyAgreement).getEncoded())));
                issued.put(hex(encCert.getSerialNumber()), new IssuedCert(encCert, transId));
                encKeyPairs.put(hex(cert.getSerialNumber()), new Object[]{encCert, encKeyPair.getPrivate()});
                responses.add(new CertResponse(new ASN1Integer(-1), accepted(), new CertifiedKeyPair(
                        new CertOrEncCert(CMPCertificate.getInstance(encCert.getEncoded())),
                        new EncryptedKey(wrap(encKeyPair.getPrivate().getEncoded(), cert.getPublicKey())), null), null));
            }
        }
        if (superseded != null) {
            superseded.revoked = true;
        }
        return new CertRepMessage(null, responses.toArray(new CertResponse[0]));
    }

    private DERSequence keyRecRep(String transId, FreeText freeText, CertReqMessages messages) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        Object[] encKeyPair = freeText.getSignSn() == null ? null : encKeyPairs.get(freeText.getSignSn().toLowerCase());
        if (encKeyPair == null) {
            v.add(rejection(ILLEGAL_REQUEST_PARAMETER, "no key pair kept for this serial"));
            return new DERSequence(v);
        }
        CertTemplate template = messages.toCertReqMsgArray()[0].getCertReq().getCertTemplate();
        X509Certificate newSigCert = issueFromTemplate(template, publicKey(template, null), transId);
        encKeyPairs.put(hex(newSigCert.getSerialNumber()), encKeyPair);
        X509Certificate encCert = (X509Certificate) encKeyPair[0];
        CertifiedKeyPair history = new CertifiedKeyPair(new CertOrEncCert(CMPCertificate.getInstance(encCert.getEncoded())),
                new EncryptedKey(wrap(((PrivateKey) encKeyPair[1]).getEncoded(), newSigCert.getPublicKey())), null);
        v.add(accepted());
        v.add(new DERTaggedObject(true, 0, CMPCertificate.getInstance(newSigCert.getEncoded())));
        v.add(new DERTaggedObject(true, 2, new DERSequence(history)));
        return new DERSequence(v);
    }

    private org.bouncycastle.asn1.cmp.RevRepContent revRep(FreeText freeText, RevReqContent content) {
        BigInteger serial = content.toRevDetailsArray()[0].getCertDetails().getSerialNumber().getValue();
        IssuedCert cert = issued.get(hex(serial));
        int revokeType = freeText.getRevokeCertInfo() == null ? 0 : freeText.getRevokeCertInfo().getRevokeType();
        PKIStatusInfo status;
        if (cert == null) {
            status = rejection(ILLEGAL_REQUEST_PARAMETER, "unknown serial " + hex(serial));
        } else if (cert.revoked) {
            status = rejection(ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED.code, ErrorEnum.RA_CERT_ISSUE_STATUS_REVOKED.desc);
        } else if (revokeType == 6 && cert.frozen) {
            status = rejection(ErrorEnum.RA_CERT_ISSUE_STATUS_FROZEND.code, ErrorEnum.RA_CERT_ISSUE_STATUS_FROZEND.desc);
        } else if (revokeType == 8 && !cert.frozen) {
            status = rejection(ErrorEnum.RA_CERT_ISSUE_STATUE_NORMAL.code, ErrorEnum.RA_CERT_ISSUE_STATUE_NORMAL.desc);
        } else {
            if (revokeType == 6 || revokeType == 8) {
                cert.frozen = revokeType == 6;
            } else {
                cert.revoked = true;
            }
            status = accepted();
        }
        return new RevRepContentBuilder().add(status).build();
    }

    private PKIMessage reply(PKIHeader request, PKIBody body) throws Exception {
        PKIHeaderBuilder builder = new PKIHeaderBuilder(PKIHeader.CMP_1999, new GeneralName(caName), request.getSender());
        builder.setMessageTime(new ASN1GeneralizedTime(new Date()));
        builder.setTransactionID(request.getTransactionID());
        byte[] senderNonce = new byte[16];
        RANDOM.nextBytes(senderNonce);
        builder.setSenderNonce(senderNonce);
        builder.setRecipNonce(request.getSenderNonce());
        builder.setProtectionAlg(new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg));
        PKIHeader header = builder.build();
        Signature signer = Signature.getInstance(sigAlg, BC);
        signer.initSign(caKeyPair.getPrivate());
        signer.update(CmpMessageHelper.getProtectedBytes(header, body));
        return new PKIMessage(header, body, new DERBitString(signer.sign()),
                new CMPCertificate[]{CMPCertificate.getInstance(caCert.getEncoded())});
    }

    private static PKIBody errorBody(int failInfo, String text) {
        return new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(rejection(failInfo, text)));
    }

    private static PKIStatusInfo accepted() {
        return new PKIStatusInfo(PKIStatus.granted);
    }

    private static PKIStatusInfo rejection(int failInfo, String text) {
        return new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text), new PKIFailureInfo(failInfo));
    }

    private PublicKey publicKey(CertTemplate template, IssuedCert superseded) throws IOException {
        SubjectPublicKeyInfo info = template.getPublicKey();
        if (info == null && superseded != null) {
            return superseded.cert.getPublicKey();
        }
        return BouncyCastleProvider.getPublicKey(info);
    }

    private X509Certificate issueFromTemplate(CertTemplate template, PublicKey publicKey, String transId) throws Exception {
        OptionalValidity validity = template.getValidity();
        Date notBefore = validity == null || validity.getNotBefore() == null ? new Date() : validity.getNotBefore().getDate();
        Date notAfter = validity == null || validity.getNotAfter() == null ? days(365) : validity.getNotAfter().getDate();
        X509Certificate cert = issue(template.getSubject(), publicKey, notBefore, notAfter, template.getExtensions());
        issued.put(hex(cert.getSerialNumber()), new IssuedCert(cert, transId));
        return cert;
    }

    private X509Certificate issue(X500Name subject, PublicKey publicKey, Date notBefore, Date notAfter, Extensions extensions) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                notBefore, notAfter, subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        if (extensions != null) {
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(caKeyPair.getPrivate())));
    }

    /**
     * An EncryptedValue of data under a fresh SM4 session key, the key encrypted to publicKey: SM2
     * for an EC key, RSA PKCS#1 otherwise.
     */
    private static EncryptedValue wrap(byte[] data, PublicKey publicKey) throws Exception {
        byte[] sessionKey = new byte[16];
        RANDOM.nextBytes(sessionKey);
        byte[] encSymmKey;
        AlgorithmIdentifier keyAlg;
        if (publicKey instanceof RSAPublicKey) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            encSymmKey = rsa.doFinal(sessionKey);
            keyAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
        } else {
            encSymmKey = Base64.decode(GMSSLSM2EncryptUtils.encryptASN1ByYunhsm(publicKey, Base64.toBase64String(sessionKey)));
            keyAlg = new AlgorithmIdentifier(SM2_ENCRYPT);
        }
        Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "SM4"));
        return new EncryptedValue(null, new AlgorithmIdentifier(SM4), new DERBitString(encSymmKey), keyAlg, null,
                new DERBitString(sm4.doFinal(data)));
    }

    private static boolean verifies(String alg, PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance(alg, BC);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** A key pair for sigAlg: RSA 2048, SM2, the NIST curve of the ECDSA digest, or Ed25519. */
    public static KeyPair generateKeyPair(String sigAlg) throws Exception {
        String alg = sigAlg.toUpperCase();
        KeyPairGenerator generator;
        if (alg.endsWith("RSA")) {
            generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(2048);
        } else if (alg.endsWith("SM2")) {
            generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else if (alg.endsWith("ECDSA")) {
            generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec(alg.startsWith("SHA512") ? "P-521" : alg.startsWith("SHA384") ? "P-384" : "P-256"));
        } else {
            generator = KeyPairGenerator.getInstance(sigAlg, BC);
        }
        return generator.generateKeyPair();
    }

    private SSLContext tlsContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair tlsKeyPair = generator.generateKeyPair();
        X509Certificate tlsCert = issue(DnUtil.getRFC4519X500Name("CN = 127.0.0.1"), tlsKeyPair.getPublic(), new Date(), days(365),
                new Extensions(new Extension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded())));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate[] chain = {
                factory.generateCertificate(new ByteArrayInputStream(tlsCert.getEncoded())),
                factory.generateCertificate(new ByteArrayInputStream(caCert.getEncoded()))};
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeyPair.getPrivate(), password, chain);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static String hex(BigInteger serial) {
        return serial.toString(16);
    }

    private static Date days(int count) {
        return new Date(System.currentTimeMillis() + count * 86400000L);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, JSON.toJSONString(new ErrorBean(code, message)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
