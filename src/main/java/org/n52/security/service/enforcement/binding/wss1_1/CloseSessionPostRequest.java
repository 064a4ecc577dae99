/*
 * The posted XML form of CloseSession, which requires SERVICE, VERSION and SESSIONID from the
 * document.
 */
package org.n52.security.service.enforcement.binding.wss1_1;

import org.w3c.dom.Document;

public class CloseSessionPostRequest extends WSSRequest {

    public CloseSessionPostRequest(Document pDocument) {
        super(pDocument, null, new String[] {"SERVICE", "VERSION", "SESSIONID"});
    }
}
