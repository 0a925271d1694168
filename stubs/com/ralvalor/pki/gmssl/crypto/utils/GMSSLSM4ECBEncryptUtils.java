/*
 * Stand-in for the maker's GM/SSL library: SM4/ECB with PKCS#7 padding, on Bouncy Castle.
 */
package com.ralvalor.pki.gmssl.crypto.utils;

import com.ralvalor.pki.gmssl.crypto.sdf.SdfCryptoType;
import com.ralvalor.pki.gmssl.crypto.sdf.SdfSymmetricKeyParameters;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GMSSLSM4ECBEncryptUtils {

    public static byte[] sm4SymmetricSdfWithPadding(boolean encrypt, SdfCryptoType cryptoType,
            SdfSymmetricKeyParameters.PaddingType paddingType, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("SM4/ECB/" + paddingType.name(), new BouncyCastleProvider());
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }
}
