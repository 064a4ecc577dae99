/*
 * A GetCapabilities request from HTTP parameters, where only SERVICE is required.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import javax.servlet.http.HttpServletRequest;

public class GetCapabilitiesGetRequest extends WSSRequest {

    public GetCapabilitiesGetRequest(HttpServletRequest pRequest) {
        super(pRequest, null, new String[] {"SERVICE"});
    }
}
