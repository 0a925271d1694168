/*
 * Builds a CRMF OptionalValidity whose notBefore is now and whose notAfter is ten days later, then
 * reads both times back out of the parsed sequence and prints them.
 */
package com.ralvalor.ca.utils;

import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.x509.Time;

public class TestUtils {

    public static void main(String[] args) {
        Date notBefore = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(notBefore);
        // Calendar.DATE adds whole calendar days, so the time of day stays the same.
        calendar.add(Calendar.DATE, 10);
        Date notAfter = calendar.getTime();

        OptionalValidity myOptionalValidity;
        ASN1EncodableVector optionalValidityV = new ASN1EncodableVector();

        // The explicit tags 0 and 1 are how OptionalValidity.getInstance tells notBefore from
        // notAfter.
        optionalValidityV.add(new DERTaggedObject(true, 0, new Time(notBefore)));
        optionalValidityV.add(new DERTaggedObject(true, 1, new Time(notAfter)));

        myOptionalValidity = OptionalValidity.getInstance(new DERSequence(optionalValidityV));

        Time notBeforeTime = myOptionalValidity.getNotBefore();
        Time notAfterTime = myOptionalValidity.getNotAfter();

        System.out.println(notAfterTime.getDate());
        System.out.println(notBeforeTime.getDate());


    }
}
