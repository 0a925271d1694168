/*
 * SM2 curve, signature and usage identifiers, derived by appending components to a shared prefix.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SM2ObjectIdentifiers {
    static final ASN1ObjectIdentifier sm2Algorithm = new ASN1ObjectIdentifier("1.2.156.10197.1");
    ASN1ObjectIdentifier sm2256 = sm2Algorithm.branch("301");
    ASN1ObjectIdentifier sm2SignWithSm3 = sm2Algorithm.branch("501");
    /**
     * Branches from sm2256 rather than sm2Algorithm, giving 1.2.156.10197.1.301.1, so changing
     * sm2256 moves both children.
     */
    ASN1ObjectIdentifier sm2256_sign = sm2256.branch("1");
    ASN1ObjectIdentifier sm2256_encrypt = sm2256.branch("3");
}
