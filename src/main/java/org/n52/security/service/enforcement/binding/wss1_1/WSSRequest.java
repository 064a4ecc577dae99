/*
 * Collects the parameters of a WSS 1.1 request into one map keyed by upper-case name, from either
 * HTTP key-value pairs or a posted XML document. Lookups such as getParameter("DCPTYPE") then work
 * whatever case the client used. Subclasses fix the list of required names. validate checks those
 * names and the SERVICE and VERSION values, and getCredentials hands AUTHMETHOD and CREDENTIALS to
 * the authentication module. setFacadeUrl stores FACADEURL in the same map, alongside the client's
 * parameters.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.service.common.loginmodule.AuthenticationModule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WSS 1.1 request: its parameters, with upper-cased names, and the names it requires.
 */
public abstract class WSSRequest {

    /**
     * A later put overwrites an earlier one, so names that differ only in case, such as service
     * and SERVICE, end as a single entry with only one value kept.
     */
    private Map mParameters = new HashMap();
    /**
     * Null for requests that need no authentication; getCredentials must not be called on those.
     */
    private AuthenticationModule mAuthenticationModule;
    private String[] mRequiredParameters;

    /**
     * From the KVP parameters of a GET or form-encoded POST request.
     */
    protected WSSRequest(HttpServletRequest pRequest, AuthenticationModule pAuthenticationModule,
            String[] pRequiredParameters) {
        this(pAuthenticationModule, pRequiredParameters);
        Enumeration lNames = pRequest.getParameterNames();
        while (lNames.hasMoreElements()) {
            String lName = (String) lNames.nextElement();
            // getParameter gives only the first value of a repeated name.
            mParameters.put(lName.toUpperCase(), pRequest.getParameter(lName));
        }
    }

    /**
     * From a POST document: the root element's attributes and the text of its child elements.
     */
    protected WSSRequest(Document pDocument, AuthenticationModule pAuthenticationModule,
            String[] pRequiredParameters) {
        this(pAuthenticationModule, pRequiredParameters);
        Element lRoot = pDocument.getDocumentElement();
        NamedNodeMap lAttributes = lRoot.getAttributes();
        for (int i = 0; i < lAttributes.getLength(); i++) {
            Node lAttribute = lAttributes.item(i);
            // Attributes are read before the child elements, so a child element with the same name
            // replaces the attribute's value.
            mParameters.put(lAttribute.getNodeName().toUpperCase(), lAttribute.getNodeValue());
        }
        NodeList lChildren = lRoot.getChildNodes();
        for (int i = 0; i < lChildren.getLength(); i++) {
            Node lChild = lChildren.item(i);
            // Only element children count; text, comments and whitespace between elements are
            // skipped. A nested element contributes the joined text of all its descendants.
            if (lChild.getNodeType() == Node.ELEMENT_NODE) {
                mParameters.put(lChild.getNodeName().toUpperCase(), lChild.getTextContent());
            }
        }
    }

    /**
     * Shared by both public constructors and run before either one fills the map.
     */
    private WSSRequest(AuthenticationModule pAuthenticationModule, String[] pRequiredParameters) {
        mAuthenticationModule = pAuthenticationModule;
        mRequiredParameters = pRequiredParameters;
    }

    public Map getParameters() {
        return mParameters;
    }

    public String getParameter(String pName) {
        // Matching against the stored upper-case names is case-sensitive, so callers must pass
        // upper case, such as "DCPTYPE" and not "dcptype".
        return (String) mParameters.get(pName);
    }

    public String getVersion() {
        return getParameter("VERSION");
    }

    public String getService() {
        return getParameter("SERVICE");
    }

    public String getSessionID() {
        return getParameter("SESSIONID");
    }

    /**
     * The name of the user whom AUTHMETHOD and CREDENTIALS authenticate.
     */
    public String getCredentials() throws ServiceException {
        // Each call authenticates again; with the session method, a session closed between two
        // calls makes the later call fail.
        return mAuthenticationModule.authenticate(getParameter("AUTHMETHOD"),
                getParameter("CREDENTIALS"));
    }

    public String getFacadeUrl() {
        return getParameter("FACADEURL");
    }

    public void setFacadeUrl(String pFacadeUrl) {
        // Stored under the upper-case key so getFacadeUrl finds it; it overwrites any FACADEURL
        // the client supplied.
        mParameters.put("FACADEURL", pFacadeUrl);
    }

    /**
     * Checks run in a fixed order: the required names first, then SERVICE, then VERSION. The first
     * failure is thrown.
     */
    public void validate() throws ServiceException {
        for (int i = 0; i < mRequiredParameters.length; i++) {
            String lValue = getParameter(mRequiredParameters[i]);
            // An empty value counts as missing, so VERSION= in a query gives
            // MissingParameterValue.
            if (lValue == null || lValue.length() == 0) {
                throw new ServiceException("Missing parameter " + mRequiredParameters[i],
                        "MissingParameterValue");
            }
        }
        // An exact, case-sensitive match on the value, so service=wss fails.
        if (!"WSS".equals(getService())) {
            throw new ServiceException("Invalid SERVICE " + getService(), "InvalidParameterValue");
        }
        // A missing VERSION passes here, which only matters for GetCapabilities, whose required
        // list leaves it out; any version that is given must be exactly 1.1.
        if (getVersion() != null && !"1.1".equals(getVersion())) {
            throw new ServiceException("Invalid VERSION " + getVersion(), "InvalidParameterValue");
        }
    }
}
