/*
 * Holds one fixed identifier for the SM4 symmetric cipher.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SymmetryObjectIdentifiers {
    ASN1ObjectIdentifier sm4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104") ;
}
