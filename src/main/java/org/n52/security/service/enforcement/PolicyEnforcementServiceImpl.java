/*
 * Implements the enforcement service over one configuration. Capabilities come from a configured
 * URL, and sessions come from the configured authentication module. In doService the caller is
 * authenticated first, then every interceptor runs. Only a request that none of them denies is
 * copied into a Transferable and sent to the protected service by HTTP GET or POST, as its DCPTYPE
 * asks. A denied request gets the exception handler's answer instead of an exception.
 */
package org.n52.security.service.enforcement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.n52.security.common.protocol.PolicyEnforcementService;
import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.SessionInfo;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.common.protocol.artifact.TransferableFactory;
import org.n52.security.service.enforcement.forward.HttpGetRequestForward;
import org.n52.security.service.enforcement.forward.HttpPostRequestForward;
import org.n52.security.service.enforcement.forward.RequestForward;
import org.n52.security.service.enforcement.interceptor.InterceptorException;

/**
 * The Policy Enforcement Service of one configuration.
 */
public class PolicyEnforcementServiceImpl implements PolicyEnforcementService {

    private PolicyEnforcementServiceConfiguration mConfig;

    public PolicyEnforcementServiceImpl(PolicyEnforcementServiceConfiguration pConfig) {
        mConfig = pConfig;
    }

    public PolicyEnforcementServiceCapabilities getCapabilities(String pVersion, String pService) {
        // Ignores its arguments; the document is fetched only when the result's getAsTransferable
        // runs.
        return new PolicyEnforcementServiceCapabilities(mConfig.getCapabilitiesURL());
    }

    public SessionInfo getSession(String pVersion, String pCredentials) {
        // pCredentials is taken as the already authenticated user name and stored against a new
        // session id.
        return new SessionInfo(mConfig.getAuthenticationModule().createSession(pCredentials));
    }

    public void closeSession(String pVersion, String pSessionID) throws ServiceException {
        // Fails with InvalidParameterValue when the id is unknown or already closed.
        mConfig.getAuthenticationModule().closeSession(pSessionID);
    }

    /**
     * Authenticates the caller and runs the interceptor chain; a denied request gets the
     * exception handler's answer and is not forwarded. Otherwise the secured service's answer.
     */
    public Transferable doService(DoServiceRequest pRequest) throws ServiceException, IOException {
        // Called only for its effect: a failed authentication throws ServiceException here, before
        // any interceptor or forward runs. The returned name is not kept.
        pRequest.getCredentials();
        try {
            mConfig.getInterceptorChain().interceptRequest(pRequest);
        } catch (InterceptorException e) {
            // Only an InterceptorException becomes a normal answer; a ServiceException from an
            // interceptor propagates to the caller.
            return mConfig.getExceptionHandler().handleException(e);
        }

        String lDCPType = pRequest.getParameter("DCPTYPE");
        String lContentType;
        RequestForward lForward;
        // Built before the DCPTYPE check, so a malformed configured URL fails with
        // MalformedURLException even when the DCPTYPE is unsupported.
        URL lDestination = new URL(mConfig.getProtectedServiceURL());
        if ("HTTP_GET".equals(lDCPType)) {
            // A null content type makes the factory add no Content-Type attribute.
            lContentType = null;
            lForward = new HttpGetRequestForward(lDestination, pRequest.getFacadeUrl());
        } else if ("HTTP_POST".equals(lDCPType)) {
            lContentType = "text/xml";
            lForward = new HttpPostRequestForward(lDestination, pRequest.getFacadeUrl());
        } else {
            throw new ServiceException("Unsupported DCPTYPE " + lDCPType, "InvalidParameterValue");
        }
        // The SERVICEREQUEST text becomes the payload bytes in UTF-8; it is a query string for GET
        // and an XML document for POST.
        Transferable lRequest = TransferableFactory.getInstance().createStreamTransferable(
                lContentType,
                new ByteArrayInputStream(pRequest.getParameter("SERVICEREQUEST").getBytes("UTF-8")),
                "UTF-8");
        return lForward.forward(lRequest);
    }
}
