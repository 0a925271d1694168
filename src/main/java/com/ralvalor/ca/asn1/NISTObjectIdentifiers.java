package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface NISTObjectIdentifiers {
    static final ASN1ObjectIdentifier ecdsaWithSha2 = new ASN1ObjectIdentifier("1.2.840.10045.4.3");
    /**
     * Each branch appends one arc to the base: "2" gives ecdsa-with-SHA256, 1.2.840.10045.4.3.2.
     */
    ASN1ObjectIdentifier nistSignAlgorithm = ecdsaWithSha2.branch("2");
    ASN1ObjectIdentifier sha384WithECDSA = ecdsaWithSha2.branch("3");
    ASN1ObjectIdentifier sha512WithECDSA = ecdsaWithSha2.branch("4");
}
