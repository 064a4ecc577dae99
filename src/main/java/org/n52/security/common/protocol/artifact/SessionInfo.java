/*
 * Wraps a session id and renders it as a small SessionInfo XML document, typed text/xml and
 * encoded as UTF-8.
 */
package org.n52.security.common.protocol.artifact;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SessionInfo {

    private String mSessionID;

    public SessionInfo(String pSessionID) {
        mSessionID = pSessionID;
    }

    /**
     * Builds the bytes in memory and passes them through TransferableFactory, which adds the
     * Content-Type attribute.
     */
    public Transferable getAsTransferable() throws IOException {
        String lXml = "<SessionInfo><SessionID>" + mSessionID + "</SessionID></SessionInfo>";
        return TransferableFactory.getInstance().createStreamTransferable("text/xml",
                new ByteArrayInputStream(lXml.getBytes("UTF-8")), "UTF-8");
    }
}
