/*
 * The posted XML form of GetSession, which keeps the module so getCredentials can check AUTHMETHOD
 * and CREDENTIALS.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import org.n52.security.service.common.loginmodule.AuthenticationModule;
import org.w3c.dom.Document;

public class GetSessionPostRequest extends WSSRequest {

    public GetSessionPostRequest(Document pDocument,
            AuthenticationModule pAuthenticationModule) {
        super(pDocument, pAuthenticationModule,
                new String[] {"SERVICE", "VERSION", "AUTHMETHOD", "CREDENTIALS"});
    }
}
