/*
 * Stand-in for the maker's GM/SSL library: SM2 public-key encryption with Bouncy Castle's
 * SM2Engine, the ciphertext in its ASN.1 form
 * SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, ciphertext OCTET STRING }.
 */
package com.ralvalor.pki.gmssl.crypto.utils;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;

public class GMSSLSM2EncryptUtils {

    public static String encryptASN1ByYunhsm(PublicKey publicKey, String base64Plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(publicKey), new SecureRandom()));
        byte[] plain = Base64.decode(base64Plain);
        byte[] c1c3c2 = engine.processBlock(plain, 0, plain.length);
        // C1 is the uncompressed point 04‖x‖y, C3 the 32-byte SM3 hash, C2 the rest.
        int coordinateLength = (c1c3c2.length - 1 - 32 - plain.length) / 2;
        int hashStart = 1 + 2 * coordinateLength;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c1c3c2, 1, 1 + coordinateLength))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c1c3c2, 1 + coordinateLength, hashStart))));
        v.add(new DEROctetString(Arrays.copyOfRange(c1c3c2, hashStart, hashStart + 32)));
        v.add(new DEROctetString(Arrays.copyOfRange(c1c3c2, hashStart + 32, c1c3c2.length)));
        return Base64.toBase64String(new DERSequence(v).getEncoded());
    }
}
