/*
 * Declares the capability and session operations of a Policy Enforcement Service. Each reports
 * failure as a ServiceException that carries an OGC exception code.
 */
package org.n52.security.common.protocol;

import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.SessionInfo;

public interface PolicyEnforcementService {

    PolicyEnforcementServiceCapabilities getCapabilities(String pVersion, String pService)
            throws ServiceException;

    /**
     * @param pCredentials the name of the authenticated user
     */
    SessionInfo getSession(String pVersion, String pCredentials) throws ServiceException;

    /**
     * Ends the session whose id an earlier getSession returned.
     */
    void closeSession(String pVersion, String pSessionID) throws ServiceException;
}
