/*
 * Stand-in for the cloud HSM (云密码机), a device that can't be had here. It holds private keys
 * by key index, each behind its password; putKey is what the HSM's admin tool does. Signing with
 * an unknown index or a wrong password is refused; verifying with a given public key runs in
 * software.
 */
package com.ralvalor.pki.gmssl.crypto.sdf;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YunHsm {

    private static final Provider BC = new BouncyCastleProvider();

    private static final Map<Integer, Object[]> KEYS = new ConcurrentHashMap<>();

    public static void putKey(int keyIndex, String pwd, PrivateKey privateKey) {
        KEYS.put(keyIndex, new Object[]{pwd, privateKey});
    }

    public static byte[] sign(int keyIndex, String pwd, String alg, byte[] data) throws GeneralSecurityException {
        Object[] entry = KEYS.get(keyIndex);
        if (entry == null || !entry[0].equals(pwd)) {
            throw new GeneralSecurityException("HSM refused key index " + keyIndex);
        }
        Signature signature = Signature.getInstance(alg, BC);
        signature.initSign((PrivateKey) entry[1]);
        signature.update(data);
        return signature.sign();
    }

    public static boolean verify(String alg, PublicKey publicKey, byte[] data, byte[] sign) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(alg, BC);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }
}
