/*
 * Object identifiers for HMAC algorithms, each derived from one shared prefix rather than written
 * out in full.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface HmacObjectIdentifiers {
    static final ASN1ObjectIdentifier digestAlgorithm = new ASN1ObjectIdentifier("1.2.840.113549.2");
    /**
     * branch appends one component, so "7" gives 1.2.840.113549.2.7, and intern() returns Bouncy
     * Castle's shared canonical instance for that identifier.
     */
    ASN1ObjectIdentifier HmacWithSHA1 = digestAlgorithm.branch("7").intern();
    ASN1ObjectIdentifier HmacWithSHA224 = digestAlgorithm.branch("8").intern();
    ASN1ObjectIdentifier HmacWithSHA256 = digestAlgorithm.branch("9").intern();
    ASN1ObjectIdentifier HmacWithSHA384 = digestAlgorithm.branch("10").intern();
    ASN1ObjectIdentifier HmacWithSHA512 = digestAlgorithm.branch("11").intern();
}
