/*
 * A named value attached to a Transferable; the value may be any object, and
 * Transferable.getAttribute matches the name without regard to case.
 */
package org.n52.security.common.protocol.artifact;

public class TransferAttribute {

    private String mName;
    private Object mValue;

    public TransferAttribute(String pName, Object pValue) {
        mName = pName;
        mValue = pValue;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}
