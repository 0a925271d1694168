/*
 * Stand-in for the maker's RA library: DN text such as "CN = testuser,L = 光明区,C = CN" (blanks
 * around '=' allowed) as an X500Name in RFC 4519 style, its RDNs in the order written.
 */
package com.ralvalor.pki.ra.core.util.cert;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

public class DnUtil {

    public static X500Name getRFC4519X500Name(String dn) throws NamingException {
        if (dn == null || dn.trim().isEmpty()) {
            throw new InvalidNameException("empty DN");
        }
        try {
            RDN[] rdns = IETFUtils.rDNsFromString(dn.trim().replaceAll("\\s*=\\s*", "=").replaceAll("\\s*,\\s*", ","),
                    BCStyle.INSTANCE);
            return new X500Name(RFC4519Style.INSTANCE, rdns);
        } catch (RuntimeException e) {
            InvalidNameException exception = new InvalidNameException("not a DN: " + dn);
            exception.setRootCause(e);
            throw exception;
        }
    }

    public static X500Name getRFC4519X500Name(ASN1Encodable name) {
        return X500Name.getInstance(RFC4519Style.INSTANCE, name);
    }
}
