/*
 * Checks credentials for two OWS authentication methods. The password method compares against a
 * user-name-to-password map read from the configuration document; the session method looks the id
 * up in an in-memory map filled by createSession. A GetSession caller opens a session, later
 * DoService calls may authenticate with its id, and closeSession removes it. Sessions live only in
 * this object's memory and last until they are closed.
 */
package org.n52.security.service.common.loginmodule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.util.XMLUtils;
import org.n52.security.util.XPathHelper;
import org.w3c.dom.Document;

/**
 * Authenticates users by password, as configured, or by the id of a session opened for them.
 */
public class AuthenticationModule {

    public static final String sPasswordMethod = "urn:opengeospatial:authNMethod:OWS:1.0:password";
    public static final String sSessionMethod = "urn:opengeospatial:authNMethod:OWS:1.0:session";

    /**
     * User name to password, taken from the name attribute and the text of each configured
     * Parameter.
     */
    private Map mUsers;
    /**
     * Session id to user name; the map is synchronized so that concurrent requests can open, look
     * up and close sessions.
     */
    private Map mSessions = Collections.synchronizedMap(new HashMap());

    public AuthenticationModule(Document pConfig) throws Exception {
        mUsers = XMLUtils.getParameters(new XPathHelper(pConfig).queryXPath(
                "/EnforcementPointConfig/AuthenticationModule/ParameterList/Parameter"));
    }

    /**
     * Gives the user's name. Password credentials are "user:password", split at the first colon.
     */
    public String authenticate(String pAuthMethod, String pCredentials) throws ServiceException {
        String lUser = null;
        if (sPasswordMethod.equals(pAuthMethod)) {
            // Splits at the first colon only: u1:pa:ss splits at index 2 into user u1 and password
            // pa:ss, so a password may contain colons but a user name may not.
            int lColon = pCredentials.indexOf(':');
            // An unknown user gives null from the map, which never equals the password part, so it
            // fails exactly like a wrong password.
            if (lColon != -1 && pCredentials.substring(lColon + 1).equals(
                    mUsers.get(pCredentials.substring(0, lColon)))) {
                lUser = pCredentials.substring(0, lColon);
            }
        } else if (sSessionMethod.equals(pAuthMethod)) {
            // An unknown or already closed session id gives null.
            lUser = (String) mSessions.get(pCredentials);
        } else {
            throw new ServiceException("Unsupported authentication method " + pAuthMethod,
                    "InvalidParameterValue");
        }
        // Both methods end in this one check, so any rejection gives the same AuthenticationFailed
        // code.
        if (lUser == null) {
            throw new ServiceException("Authentication failed", "AuthenticationFailed");
        }
        return lUser;
    }

    public String createSession(String pUser) {
        // A random UUID string of 36 characters; the same user may hold several sessions at once.
        String lSessionID = UUID.randomUUID().toString();
        mSessions.put(lSessionID, pUser);
        return lSessionID;
    }

    public void closeSession(String pSessionID) throws ServiceException {
        // remove returns the stored user, so null means the id was never issued or was already
        // closed; closing the same id twice fails the second time.
        if (mSessions.remove(pSessionID) == null) {
            throw new ServiceException("Unknown session " + pSessionID, "InvalidParameterValue");
        }
    }
}
