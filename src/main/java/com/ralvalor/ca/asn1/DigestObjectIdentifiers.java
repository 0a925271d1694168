/*
 * Hash-algorithm object identifiers, each built once by Bouncy Castle from a dotted-decimal string
 * and exposed as an implicitly public static final interface field.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface DigestObjectIdentifiers {
    ASN1ObjectIdentifier sha1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    /**
     * The three SHA-2 entries share one arc and differ only in the last component, 1 to 3.
     */
    ASN1ObjectIdentifier sha256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1") ;
    ASN1ObjectIdentifier sha384 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2") ;
    ASN1ObjectIdentifier sha512 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3") ;
    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401") ;
    ASN1ObjectIdentifier md5 = new ASN1ObjectIdentifier("1.2.840.113549.2.5") ;
}
