/*
 * Pairs one payload with an ordered list of transfer attributes. TransferableFactory fills both,
 * and readers find a header by name through getAttribute.
 */
package org.n52.security.common.protocol.artifact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A payload with its transfer attributes, such as HTTP headers.
 */
public class Transferable {

    private Payload mPayload;
    /**
     * Kept in insertion order. Duplicate names are allowed, and getAttribute returns the earliest
     * of them.
     */
    private List mAttributes = new ArrayList();

    public Transferable(Payload pPayload) {
        mPayload = pPayload;
    }

    public Payload getPayload() {
        return mPayload;
    }

    /**
     * Returns the live list, so changes the caller makes affect this transferable.
     */
    public List getAttributes() {
        return mAttributes;
    }

    /**
     * The first attribute of that name, ignoring case, or null.
     */
    public TransferAttribute getAttribute(String pName) {
        Iterator lIt = mAttributes.iterator();
        while (lIt.hasNext()) {
            TransferAttribute lAttribute = (TransferAttribute) lIt.next();
            if (lAttribute.getName().equalsIgnoreCase(pName)) {
                return lAttribute;
            }
        }
        return null;
    }

    public void addAttribute(TransferAttribute pAttribute) {
        mAttributes.add(pAttribute);
    }
}
