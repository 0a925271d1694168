/*
 * Models an enveloped-data value that Bouncy Castle can DER-encode: the three parts are fixed at
 * construction and emitted as one SEQUENCE.
 */
package com.ralvalor.ca.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * SM2数字信封：SEQUENCE { version, recipientInfos, encryptedContentInfo }
 */
public class SM2EnvelopedData extends ASN1Object {

    private final ASN1Integer version;
    private final ASN1Set recipientInfos;
    private final EncryptedContentInfo encryptedContentInfo;

    public SM2EnvelopedData(ASN1Integer version, ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /**
     * Writes version, recipientInfos and encryptedContentInfo in that fixed order, with no
     * optional or tagged fields, so a decoder reads them by position.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }
}
