/*
 * Denies a DoService request unless its PDP permits the authenticated user the requested
 * operation. The operation name comes from the SERVICEREQUEST parameter. For HTTP_POST it is the
 * root element name of the posted XML; otherwise it is the REQUEST value of the query string,
 * whose name is matched without regard to case.
 */
package org.n52.security.service.enforcement.interceptor;

import java.io.StringReader;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.service.enforcement.DoServiceRequest;
import org.n52.security.service.enforcement.pdp.PDPProxy;
import org.n52.security.service.enforcement.servicerequest.Key;
import org.n52.security.service.enforcement.servicerequest.QueryStringPayload;
import org.n52.security.util.XMLUtils;
import org.xml.sax.InputSource;

/**
 * Asks its PDP whether the authenticated user may perform the secured-service operation.
 */
public class AuthorizationInterceptor implements Interceptor {

    private PDPProxy mPDPProxy;

    public AuthorizationInterceptor(PDPProxy pPDPProxy) {
        mPDPProxy = pPDPProxy;
    }

    public void interceptRequest(DoServiceRequest pRequest)
            throws InterceptorException, ServiceException {
        // Authenticates again through the request; a failure throws ServiceException, which
        // doService does not turn into a denial.
        String lUser = pRequest.getCredentials();
        String lServiceRequest = pRequest.getParameter("SERVICEREQUEST");
        String lOperation;
        if ("HTTP_POST".equals(pRequest.getParameter("DCPTYPE"))) {
            // the root element's name, e.g. GetMap
            try {
                lOperation = XMLUtils.getDocumentBuilder().parse(
                        new InputSource(new StringReader(lServiceRequest)))
                        .getDocumentElement().getNodeName();
            } catch (Exception e) {
                // A SERVICEREQUEST that fails to parse is a client error, not a denial, so it
                // leaves the chain as ServiceException.
                throw new ServiceException("Invalid SERVICEREQUEST: " + e.getMessage(),
                        "InvalidParameterValue", e);
            }
        } else {
            // Key ignores case, so request=GetMap also yields GetMap; a missing REQUEST gives
            // null, which SimplePDPProxy never permits.
            lOperation = new QueryStringPayload(lServiceRequest).get(new Key("REQUEST"));
        }
        if (!mPDPProxy.isPermitted(lUser, lOperation)) {
            // Denial is signalled with InterceptorException, so doService answers through the
            // exception handler instead of failing.
            throw new InterceptorException("User " + lUser + " may not perform " + lOperation);
        }
    }
}
