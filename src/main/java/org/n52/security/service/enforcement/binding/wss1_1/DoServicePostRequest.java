/*
 * The posted XML form of DoService, with the same six required parameters and the module that
 * getCredentials uses to authenticate the caller.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import org.n52.security.service.common.loginmodule.AuthenticationModule;
import org.n52.security.service.enforcement.DoServiceRequest;
import org.w3c.dom.Document;

public class DoServicePostRequest extends WSSRequest implements DoServiceRequest {

    public DoServicePostRequest(Document pDocument,
            AuthenticationModule pAuthenticationModule) {
        super(pDocument, pAuthenticationModule, new String[] {"SERVICE", "VERSION", "AUTHMETHOD",
                "CREDENTIALS", "DCPTYPE", "SERVICEREQUEST"});
    }
}
