/*
 * Fetches the capabilities document lazily. The URL is opened only when getAsTransferable runs,
 * and the whole body is read into a text/xml Transferable.
 */
package org.n52.security.common.protocol.artifact;

import java.io.IOException;
import java.net.URL;

/**
 * The capabilities document found at a URL.
 */
public class PolicyEnforcementServiceCapabilities {

    private String mURL;

    public PolicyEnforcementServiceCapabilities(String pURL) {
        mURL = pURL;
    }

    /**
     * A malformed URL or a failed connection surfaces here as an IOException, not in the
     * constructor.
     */
    public Transferable getAsTransferable() throws IOException {
        return TransferableFactory.getInstance().createStreamTransferable("text/xml",
                new URL(mURL).openStream(), "UTF-8");
    }
}
