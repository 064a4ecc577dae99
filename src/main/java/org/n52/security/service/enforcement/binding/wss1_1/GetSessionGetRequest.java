/*
 * A GetSession request from HTTP parameters. It requires AUTHMETHOD and CREDENTIALS and keeps the
 * module so getCredentials can check them.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import javax.servlet.http.HttpServletRequest;

import org.n52.security.service.common.loginmodule.AuthenticationModule;

public class GetSessionGetRequest extends WSSRequest {

    public GetSessionGetRequest(HttpServletRequest pRequest,
            AuthenticationModule pAuthenticationModule) {
        super(pRequest, pAuthenticationModule,
                new String[] {"SERVICE", "VERSION", "AUTHMETHOD", "CREDENTIALS"});
    }
}
