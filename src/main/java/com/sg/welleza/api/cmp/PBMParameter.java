/*
 * Holds the CMP password-based MAC parameters and encodes them as a DER SEQUENCE of salt, one-way
 * function, iteration count and MAC algorithm, in that order. The constructor sets SHA-1 and
 * DES-CBC as defaults, and the setters can replace them with dotted OID strings.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PBMParameter {
    private ASN1OctetString salt;
    private AlgorithmIdentifier owf;
    private DERInteger iterationCount;
    private AlgorithmIdentifier mac;

    public PBMParameter(byte[] salt, int iterationCount) {
        owf = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        mac = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC);

        setSalt(salt);
        setIterationCount(iterationCount);
    }

    public void setSalt(byte[] salt) {
        this.salt = new DEROctetString(salt);
    }

    /**
     * Takes a dotted OID string; the identifier is built without parameters.
     */
    public void setOWFAlgorithm(String oid) {
        owf = new AlgorithmIdentifier(oid);
    }

    public void setIterationCount(int count) {
        iterationCount = new DERInteger(count);
    }

    public void setMacAlgorithm(String oid) {
        mac = new AlgorithmIdentifier(oid);
    }

    public byte[] getEncoded() {
        return toASN1Object().getDEREncoded();
    }

    public byte[] getSalt() {
        return salt.getOctets();
    }

    /**
     * Reads back the DER integer; any value stored by setIterationCount fits an int.
     */
    public int getIterationCount() {
        return iterationCount.getValue().intValue();
    }

    /**
     * The order of these adds fixes the encoding, so reordering changes the bytes getEncoded
     * returns.
     */
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(salt);
        v.add(owf);
        v.add(iterationCount);
        v.add(mac);

        return new DERSequence(v);
    }
}
