/*
 * One check in the DoService chain. Returning normally lets the request continue, an
 * InterceptorException denies it, and a ServiceException reports a faulty request.
 */
package org.n52.security.service.enforcement.interceptor;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.service.enforcement.DoServiceRequest;

public interface Interceptor {

    /**
     * Throws an InterceptorException to deny the request.
     */
    void interceptRequest(DoServiceRequest pRequest) throws InterceptorException, ServiceException;
}
