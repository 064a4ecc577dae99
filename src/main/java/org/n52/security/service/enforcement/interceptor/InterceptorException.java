/*
 * Signals that an interceptor denied a request; its message becomes the text of the reply.
 */
package org.n52.security.service.enforcement.interceptor;

public class InterceptorException extends Exception {

    public InterceptorException(String pMessage) {
        super(pMessage);
    }
}
