/*
 * A DoService request read from HTTP parameters. Besides SERVICE and VERSION it requires
 * AUTHMETHOD, CREDENTIALS, DCPTYPE and SERVICEREQUEST, and it keeps the module so getCredentials
 * can authenticate the caller.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import javax.servlet.http.HttpServletRequest;

import org.n52.security.service.common.loginmodule.AuthenticationModule;
import org.n52.security.service.enforcement.DoServiceRequest;

public class DoServiceGetRequest extends WSSRequest implements DoServiceRequest {

    public DoServiceGetRequest(HttpServletRequest pRequest,
            AuthenticationModule pAuthenticationModule) {
        super(pRequest, pAuthenticationModule, new String[] {"SERVICE", "VERSION", "AUTHMETHOD",
                "CREDENTIALS", "DCPTYPE", "SERVICEREQUEST"});
    }
}
