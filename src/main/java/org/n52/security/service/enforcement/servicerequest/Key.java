/*
 * Wraps a name so that hash-based maps treat names that differ only in case as one key.
 */
package org.n52.security.service.enforcement.servicerequest;

/**
 * A parameter name that equals another regardless of case.
 */
public class Key {

    private String mKey;

    public Key(String pKey) {
        mKey = pKey;
    }

    public String getKey() {
        return mKey;
    }

    public boolean equals(Object pOther) {
        return pOther instanceof Key && mKey.equalsIgnoreCase(((Key) pOther).mKey);
    }

    public int hashCode() {
        // Upper-casing here keeps hashCode consistent with equalsIgnoreCase, so keys that are
        // equal land in the same bucket.
        return mKey.toUpperCase().hashCode();
    }
}
