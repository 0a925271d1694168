/*
 * Builds the CMS (PKCS#7) pieces of an enveloped and signed message and converts certificate
 * chains to and from PEM. makeRecipientInfos wraps a session key for one recipient, using RSA
 * PKCS#1 or SM2 according to the CA algorithm code. makeEncryptedContentInfo encrypts a
 * certificate under that same session key with SM4. makeSignerInfos signs caller-supplied bytes,
 * either in the HSM or in software. The chain helpers turn a certificate list into a
 * certificates-only SignedData PEM string and parse such a string back into certificates, sharing
 * the PKCS7 label and header constants.
 */
package com.ralvalor.ca.pkcs7;

import com.ralvalor.ca.asn1.DigestObjectIdentifiers;
import com.ralvalor.ca.asn1.RsaObjectIdentifiers;
import com.ralvalor.ca.asn1.SM2ObjectIdentifiers;
import com.ralvalor.ca.constant.SdkConstants;
import com.ralvalor.ca.utils.SdkCertUtils;
import com.ralvalor.ca.utils.SdkHsmUtils;
import com.ralvalor.pki.gmssl.core.utils.GMSSLByteArrayUtils;
import com.ralvalor.pki.gmssl.crypto.sdf.SdfCryptoType;
import com.ralvalor.pki.gmssl.crypto.sdf.SdfSymmetricKeyParameters;
import com.ralvalor.pki.gmssl.crypto.utils.GMSSLSM2EncryptUtils;
import com.ralvalor.pki.gmssl.crypto.utils.GMSSLSM4ECBEncryptUtils;
import com.ralvalor.pki.ra.core.util.cert.DnUtil;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs7Utils {
    private static final Logger logger = LoggerFactory.getLogger(Pkcs7Utils.class);
    public final static String PKCS7_TYPE = "PKCS7";
    /**
     * These match the "PKCS7" label that writeP7bPem gives PemWriter, so resolveCertChain can
     * strip exactly the lines that writeP7bPem produces.
     */
    public final static String PKCS_BEGIN_HEADER = "-----BEGIN " + PKCS7_TYPE + "-----";
    public final static String PKCS_END_HEADER = "-----END " + PKCS7_TYPE + "-----";

    static final ASN1ObjectIdentifier smAlgorithm = new ASN1ObjectIdentifier("1.2.156.10197.1");
    //国密对称算法oid
    static final ASN1ObjectIdentifier sm4 = smAlgorithm.branch("104");
    //国密非对称算法oid
    static final ASN1ObjectIdentifier sm2256 = smAlgorithm.branch("301");
    /**
     * Child arc 3 of the SM2 arc; makeRecipientInfos tags SM2-wrapped session keys with this
     * identifier.
     */
    static final ASN1ObjectIdentifier sm2256_encrypt = sm2256.branch("3");
    //rsa算法oid
    static final ASN1ObjectIdentifier rsa = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");

    /**
     * 用于生成接收人信息
     *
     * @param protectPublicKeyCertIssuerDN
     * @param protectPublicKeyCertSN
     * @param protectPublicKey
     * @param sessionKey
     * @return
     */
    public static ASN1Set makeRecipientInfos(Integer caAlg, String protectPublicKeyCertIssuerDN, BigInteger protectPublicKeyCertSN, PublicKey protectPublicKey, byte[] sessionKey) throws Exception {
        // The recipient is identified by issuer DN plus serial number, so the decrypting side must
        // hold the certificate with exactly this issuer and serial.
        RecipientIdentifier rid = new RecipientIdentifier(new IssuerAndSerialNumber(DnUtil.getRFC4519X500Name(protectPublicKeyCertIssuerDN), protectPublicKeyCertSN));
        AlgorithmIdentifier keyEncryptionAlgorithm = null;
        ASN1OctetString encryptedKey = null;
        // caAlg is unboxed, so a null code throws NullPointerException; any code other than
        // RSA_ALG_1 takes the SM2 path.
        if (SdkConstants.RSA_ALG_1.intValue() == caAlg.intValue()) {
            keyEncryptionAlgorithm = new AlgorithmIdentifier(rsa);
            // The cast throws ClassCastException unless the key is an RSA key.
            RSAPublicKey publicKey = (RSAPublicKey) protectPublicKey;
            AsymmetricBlockCipher theEngine = new PKCS1Encoding(new RSABlindedEngine());
            RSAKeyParameters rsaKeyParameters = new RSAKeyParameters(false, publicKey.getModulus(), publicKey
                    .getPublicExponent());
            theEngine.init(true, rsaKeyParameters);
            // PKCS#1 v1.5 encryption accepts at most the modulus length minus 11 bytes. For
            // example, a 2048-bit key takes up to 245 bytes, and processBlock throws on a longer
            // session key.
            encryptedKey = new DEROctetString(theEngine.processBlock(sessionKey, 0, sessionKey.length));
        } else {
            keyEncryptionAlgorithm = new AlgorithmIdentifier(sm2256_encrypt);
            try {
                // The SM2 utility exchanges data as Base64 text, so the key is encoded on the way
                // in and the ciphertext is decoded on the way out.
                String encData = GMSSLSM2EncryptUtils.encryptASN1ByYunhsm(protectPublicKey, GMSSLByteArrayUtils.base64Encode(sessionKey));
                encryptedKey = new DEROctetString(GMSSLByteArrayUtils.base64Decode(encData));
            } catch (Exception e) {
                logger.error("使用公钥加密会话密钥异常", e);
                // The cause is only logged here; the rethrown exception carries the message alone.
                throw new Exception("使用公钥加密会话密钥异常");
            }
        }

        //接收者信息结构
        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(rid, keyEncryptionAlgorithm, encryptedKey);

        // The set holds exactly one KeyTransRecipientInfo.
        return new DERSet(keyTransRecipientInfo);
    }

    /**
     * 创建加密内容信息（算法与加密内容均为空）
     *
     * @return
     */
    public static EncryptedContentInfo makeEncryptedContentInfo(Integer caAlg, byte[] encryptedContentInfo) {
        // Both overloads label the content with the same fixed content-type identifier.
        ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.104");
        AlgorithmIdentifier contentEncryptionAlgorithm = null;
        ASN1OctetString encryptedContent = null;
        // The algorithm and the encrypted content are both left null here; neither argument is
        // read.
        return new EncryptedContentInfo(contentType, contentEncryptionAlgorithm, encryptedContent);
    }

    /**
     * 创建用对称密钥加密后的加密内容信息
     * params sessionKey 会话密钥
     * params encCert 想要加密的证书
     *
     * @return
     */
    public EncryptedContentInfo makeEncryptedContentInfo(Integer caAlg, byte[] sessionKey, X509Certificate encCert) throws Exception {

        // Same content-type identifier as the static overload.
        ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.104");
        AlgorithmIdentifier contentEncryptionAlgorithm = null;
        ASN1OctetString encryptedContent = null;
        if (SdkConstants.RSA_ALG_1.intValue() == caAlg.intValue()) {
            // Both branches label the content as SM4, whatever the CA algorithm code is.
            contentEncryptionAlgorithm = new AlgorithmIdentifier(sm4);
            try {
                //用对称密钥加密证书
                encryptedContent = new DEROctetString(Sm4.sm4_encrypt_ecb(sessionKey, SdkCertUtils.writeObjectToByteArray(encCert)));
            } catch (Exception e) {
                logger.error("加密异常", e);
                throw new Exception("加密异常");
            }
        } else {
            contentEncryptionAlgorithm = new AlgorithmIdentifier(sm4);
            byte[] encCertBytes = SdkCertUtils.writeObjectToByteArray(encCert);
            // In the non-RSA branch, SM4 runs through the YUNHSM SDF interface with PKCS7 padding,
            // and its exceptions propagate unwrapped.
            byte[] encData = GMSSLSM4ECBEncryptUtils.sm4SymmetricSdfWithPadding(true, SdfCryptoType.YUNHSM, SdfSymmetricKeyParameters.PaddingType.PKCS7Padding, sessionKey, encCertBytes);
            encryptedContent = new DEROctetString(encData);
        }

        return new EncryptedContentInfo(contentType, contentEncryptionAlgorithm, encryptedContent);
    }

    /**
     * Writes a hex dump to standard output, 20 bytes per row, each row prefixed with its offset. A
     * null array is only logged.
     */
    public static void printBytes(byte[] bs) {
        if (bs == null) {
            logger.info("bs is null =======================\n");
            return;
        } else for (int i = 0; i < bs.length; i++) {
            // The offset is printed right-aligned in 4 columns, for example "  20:  " at the start
            // of the second row.
            if (i % 20 == 0)
                System.out.printf("%4s:  ", i);

            System.out.print(toHex(bs[i]));
            // After the 10th byte of a row, the two spaces here plus the one below give a
            // three-space gap between the halves. After the 20th byte, the two spaces are followed
            // by a newline instead.
            if (i % 10 == 9) System.out.print("  ");
            if (i % 20 == 19)
                System.out.print("\n");
            else System.out.print(" ");
        }
        System.out.println("\n");
    }

    public static final String toHex(byte b) {
        // Shift binds tighter than &, so this is 0xf & (b >> 4). That mask discards the sign
        // extension of negative bytes. For example, (byte)0xA5 is -91; -91 >> 4 is -6, and -6 &
        // 0xf is 10, giving 'A'. Then -91 & 0xf is 5, so the result is "A5".
        return "" + "0123456789ABCDEF".charAt(0xf & b >> 4) + "0123456789ABCDEF".charAt(b & 0xf);
    }

    /**
     * 用于生成签名者信息
     *
     * @param raSignPriKey
     * @param isUseHsm
     * @param caAlg
     * @param issueCaCertDN
     * @param keyGeneraterCertSN
     * @param privateKeyIndex
     * @param privateKeyPassword
     * @param structData
     * @return
     */
    public static ASN1Set makeSignerInfos(byte[] raSignPriKey, boolean isUseHsm, String caAlg, String issueCaCertDN, BigInteger keyGeneraterCertSN, int privateKeyIndex, String privateKeyPassword, byte[] structData) throws Exception {

        // Identifies the signer by issuer DN and serial; the verifier looks up the signing
        // certificate by this pair.
        SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(DnUtil.getRFC4519X500Name(issueCaCertDN), keyGeneraterCertSN));


        AlgorithmIdentifier digAlgorithm = null;
        AlgorithmIdentifier digEncryptionAlgorithm = null;
        String signature = null;
        // The four RSA names are matched case-insensitively. Any other string, including an
        // unknown one, falls through to SM3 with SM2.
        if ("SHA-1WithRSA".equalsIgnoreCase(caAlg) || "SHA1WithRSA".equalsIgnoreCase(caAlg) || "SHA256WithRSA".equalsIgnoreCase(caAlg) || "SHA512WithRSA".equalsIgnoreCase(caAlg)) {
            // SHA256WithRSA maps to SHA-256 and SHA512WithRSA to SHA-512. Both SHA-1 spellings map
            // to SHA-1.
            digAlgorithm = new AlgorithmIdentifier("SHA256WithRSA".equalsIgnoreCase(caAlg) ? DigestObjectIdentifiers.sha256
                    : "SHA512WithRSA".equalsIgnoreCase(caAlg) ? DigestObjectIdentifiers.sha512 : DigestObjectIdentifiers.sha1);
            digEncryptionAlgorithm = new AlgorithmIdentifier(RsaObjectIdentifiers.rsaEncryption);
        } else {

            digAlgorithm = new AlgorithmIdentifier(DigestObjectIdentifiers.sm3);
            digEncryptionAlgorithm = new AlgorithmIdentifier(SM2ObjectIdentifiers.sm2256_sign);
        }
        // The HSM path locates the key by index and password and ignores raSignPriKey. The
        // software path uses raSignPriKey and ignores the index and password.
        if (isUseHsm) {
            signature = SdkHsmUtils.signByYunHsm(caAlg, privateKeyIndex, privateKeyPassword, Base64.toBase64String(structData));
        } else {
            signature = SdkHsmUtils.signByBC(caAlg, raSignPriKey, Base64.toBase64String(structData));
        }

        // Both signing helpers return the signature as Base64, which is decoded here into raw
        // bytes.
        ASN1OctetString encryptedDigest = new DEROctetString(GMSSLByteArrayUtils.base64Decode(signature));

        ASN1Set asn1Set = null;
        // Authenticated and unauthenticated attributes are both null, so the signature covers
        // structData directly.
        SignerInfo signerInfo = new SignerInfo(sid, digAlgorithm, asn1Set, digEncryptionAlgorithm, encryptedDigest, null);
        return new DERSet(signerInfo);

    }

    /**
     * 通过证书构造证书链p7b
     * @param certificateList
     * @return
     * @throws Exception
     */
    public static String createCertChainByCerts(List<X509Certificate> certificateList) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        try {
            // The content is empty and no signers are added, so generate produces a SignedData
            // that carries only the certificates.
            CMSProcessableByteArray msg = new CMSProcessableByteArray("".getBytes());
            JcaCertStore jcaCertStore = new JcaCertStore(certificateList);
            gen.addCertificates(jcaCertStore);
            CMSSignedData cmsSignedData = gen.generate(msg);
            // The result is a "-----BEGIN PKCS7-----" PEM string, the form that resolveCertChain
            // accepts.
            return writeP7bPem(cmsSignedData.toASN1Structure());
        }catch (Exception e){
            throw new Exception("创建证书链异常",e);
        }
    }

    /**
     * 通过证书链p7b字符串解析成证书列表
     * @param certChain
     * @return
     * @throws Exception
     */
    public static List<X509Certificate> resolveCertChain(String certChain) throws Exception {
        // The headers, carriage returns and line feeds are removed so that only the Base64 body
        // reaches the decoder.
        String b64Cert = certChain.replace(Pkcs7Utils.PKCS_BEGIN_HEADER,"");

        b64Cert = b64Cert.replace(Pkcs7Utils.PKCS_END_HEADER,"");
        b64Cert = b64Cert.replace("\r","");
        b64Cert = b64Cert.replace("\n","");
        try {
            // Decoding or parse failures are wrapped into one exception that keeps the cause.
            CMSSignedData cmsSignedDataResolve = new CMSSignedData(Base64.decode(b64Cert));
            return getX509CertificateListFromSignedData(cmsSignedDataResolve);
        }catch (Exception e){
            throw new Exception("解析证书链异常",e);
        }
    }

    public static List<X509Certificate> getX509CertificateListFromSignedData(CMSSignedData cmsSignedData) throws Exception{
        List<X509Certificate> certificateList = new ArrayList<X509Certificate>();
        try {
            Store<X509CertificateHolder> store = cmsSignedData.getCertificates();

            // A null selector matches every certificate in the store. A SignedData without
            // certificates yields an empty list.
            Collection<X509CertificateHolder> collection = store.getMatches(null);

            for (Iterator<X509CertificateHolder> it = collection.iterator(); it.hasNext(); ) {
                X509CertificateHolder x509CertificateHolder = it.next();
                // Converting by the provider name "BC" requires the Bouncy Castle provider to be
                // registered with the JCA; otherwise the conversion throws.
                X509Certificate x509Certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(x509CertificateHolder);
                certificateList.add(x509Certificate);
            }
            return certificateList;
        }catch (Exception e){
            throw new Exception("从cmsSignedData中获取证书链异常",e);
        }
    }

    public static String writeP7bPem(ContentInfo contentInfo) throws Exception{
        try {
            // The ContentInfo is encoded as DER and written under the PKCS7 label.
            PemObject pemObject = new PemObject("PKCS7",contentInfo.getEncoded("DER"));
            return writePemObject(pemObject);
        } catch (Exception e) {
            throw new Exception("将p7b对象转换为Pem格式异常",e);
        }
    }

    public static String writeP7bPem(CMSSignedData cmsSignedData) throws Exception{
        try {
            // Produces the same text as the ContentInfo overload for the structure of this
            // SignedData.
            PemObject pemObject = new PemObject("PKCS7",cmsSignedData.toASN1Structure().getEncoded("DER"));
            return writePemObject(pemObject);
        } catch (Exception e) {
            throw new Exception("将p7b对象转换为Pem格式异常",e);
        }
    }

    public static String writePemObject(PemObject pemObject) throws Exception{
        PemWriter pemWriter = null;
        try {
            StringWriter stringWriter = new StringWriter();
            pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(pemObject);
            // PemWriter is buffered, so the flush is needed before the StringWriter holds the full
            // text.
            pemWriter.flush();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new Exception("打印pemObject对象异常",e);
        } finally {

            // The writer is closed even when writing fails; it stays null if its constructor never
            // ran.
            if (null != pemWriter){
                pemWriter.close();
            }
        }
    }
}
