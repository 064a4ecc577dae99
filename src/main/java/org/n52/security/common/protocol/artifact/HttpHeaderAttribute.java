/*
 * A transfer attribute whose name and value form an HTTP header. Instances come only from the
 * static factory method, because the constructor is private.
 */
package org.n52.security.common.protocol.artifact;

public class HttpHeaderAttribute extends TransferAttribute {

    private HttpHeaderAttribute(String pName, String pValue) {
        super(pName, pValue);
    }

    public static HttpHeaderAttribute createHttpHeaderAttribute(String pName, String pValue) {
        return new HttpHeaderAttribute(pName, pValue);
    }
}
