/*
 * Holds interceptors in insertion order and runs each one against a request until one throws.
 * doService calls it after authentication and before forwarding.
 */
package org.n52.security.service.enforcement.interceptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.service.enforcement.DoServiceRequest;

public class InterceptorChain {

    /**
     * Insertion order is run order, so a check that others depend on must be added first.
     */
    private List mInterceptors = new ArrayList();

    public void addInterceptor(Interceptor pInterceptor) {
        mInterceptors.add(pInterceptor);
    }

    /**
     * Runs each interceptor in the order added; the first to deny stops the chain.
     */
    public void interceptRequest(DoServiceRequest pRequest)
            throws InterceptorException, ServiceException {
        Iterator lIt = mInterceptors.iterator();
        while (lIt.hasNext()) {
            ((Interceptor) lIt.next()).interceptRequest(pRequest);
        }
    }
}
