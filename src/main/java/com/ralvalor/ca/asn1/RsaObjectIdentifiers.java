/*
 * Identifiers for RSA signature schemes and RSA encryption, each a single component appended to
 * one common RSA prefix.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface RsaObjectIdentifiers {
    static final ASN1ObjectIdentifier rsaAlgorithm = new ASN1ObjectIdentifier("1.2.840.113549.1.1");
    ASN1ObjectIdentifier sha1WithRSA = rsaAlgorithm.branch("5");
    /**
     * branch("11") yields 1.2.840.113549.1.1.11; the suffixes do not follow digest order, since
     * SHA-1 is 5 and SHA-256 is 11.
     */
    ASN1ObjectIdentifier sha256WithRSA = rsaAlgorithm.branch("11");
    ASN1ObjectIdentifier sha384WithRSA = rsaAlgorithm.branch("12");
    ASN1ObjectIdentifier sha512WithRSA = rsaAlgorithm.branch("13");
    ASN1ObjectIdentifier rsaEncryption = rsaAlgorithm.branch("1");
}
