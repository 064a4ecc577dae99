/*
 * What the enforcement service reads from a DoService request: its parameters by upper-case name,
 * a facade URL it may set, and the authenticated user.
 */
package org.n52.security.service.enforcement;

import java.util.Map;

import org.n52.security.common.protocol.artifact.ServiceException;

/**
 * A DoService request: the secured-service request and the caller's authentication.
 */
public interface DoServiceRequest {

    String getFacadeUrl();

    void setFacadeUrl(String pFacadeUrl);

    Map getParameters();

    String getParameter(String pName);

    /**
     * The name of the authenticated user.
     */
    String getCredentials() throws ServiceException;
}
