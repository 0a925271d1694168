/*
 * Stand-in for the maker's GM/SSL library: Base64 helpers.
 */
package com.ralvalor.pki.gmssl.core.utils;

import org.bouncycastle.util.encoders.Base64;

public class GMSSLByteArrayUtils {

    public static String base64Encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data);
    }
}
