/*
 * Stand-in for the maker's RA library: DN text such as "CN = testuser,L = 光明区,C = CN" (blanks
 * around '=' allowed) as an X500Name in RFC 4519 style. The text is read as RFC 4514 writes it,
 * the last RDN written first encoded, so the text of an RFC 4519 style name parses back to the
 * same DER.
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
            RDN[] written = IETFUtils.rDNsFromString(dn.trim().replaceAll("\\s*=\\s*", "=").replaceAll("\\s*,\\s*", ","),
                    BCStyle.INSTANCE);
            RDN[] rdns = new RDN[written.length];
            for (int i = 0; i < written.length; i++) {
                rdns[i] = written[written.length - 1 - i];
            }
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
