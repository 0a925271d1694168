/*
 * Encrypts bytes with SM4 in ECB mode with PKCS7 padding, using a provider instance passed
 * directly.
 */
package com.ralvalor.ca.pkcs7;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4对称加密
 */
public class Sm4 {

    /**
     * SM4/ECB/PKCS7Padding加密
     */
    public static byte[] sm4_encrypt_ecb(byte[] key, byte[] data) throws GeneralSecurityException {
        // Padding always adds bytes: 20 bytes of input give 32 of output, and 16 give 32, since a
        // full block is appended.
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }
}
