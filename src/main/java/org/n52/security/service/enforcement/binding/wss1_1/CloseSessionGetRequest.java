/*
 * A CloseSession request read from HTTP parameters. It requires SERVICE, VERSION and SESSIONID and
 * has no authentication module.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import javax.servlet.http.HttpServletRequest;

public class CloseSessionGetRequest extends WSSRequest {

    public CloseSessionGetRequest(HttpServletRequest pRequest) {
        super(pRequest, null, new String[] {"SERVICE", "VERSION", "SESSIONID"});
    }
}
