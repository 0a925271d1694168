/*
 * Stand-in for the maker's GM/SSL library: where an SDF operation runs.
 */
package com.ralvalor.pki.gmssl.crypto.sdf;

public enum SdfCryptoType {
    YUNHSM
}
