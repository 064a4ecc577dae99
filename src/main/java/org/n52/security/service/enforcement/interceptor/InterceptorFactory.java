/*
 * Builds an interceptor from configured parameters, an id and the PDP it should consult.
 */
package org.n52.security.service.enforcement.interceptor;

import java.util.Map;

import org.n52.security.service.enforcement.pdp.PDPProxy;

public interface InterceptorFactory {

    Interceptor create(Map pParameters, String pId, PDPProxy pPDPProxy);
}
