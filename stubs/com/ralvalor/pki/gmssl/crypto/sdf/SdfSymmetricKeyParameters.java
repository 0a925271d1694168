/*
 * Stand-in for the maker's GM/SSL library: symmetric key parameters of an SDF operation.
 */
package com.ralvalor.pki.gmssl.crypto.sdf;

public class SdfSymmetricKeyParameters {

    public enum PaddingType {
        PKCS7Padding
    }
}
