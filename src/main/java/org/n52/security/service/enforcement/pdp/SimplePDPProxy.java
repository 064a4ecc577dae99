/*
 * Grants an operation only when it appears in the user's comma-separated list in the policy map;
 * everything else is denied.
 */
package org.n52.security.service.enforcement.pdp;

import java.util.Map;

/**
 * Decides by its policy: each user's name to a comma-separated list of operations.
 */
public class SimplePDPProxy implements PDPProxy {

    private Map mPolicy;

    public SimplePDPProxy(Map pPolicy) {
        mPolicy = pPolicy;
    }

    public boolean isPermitted(String pUser, String pOperation) {
        String lOperations = (String) mPolicy.get(pUser);
        // Unknown users are granted nothing.
        if (lOperations == null) {
            return false;
        }
        String[] lGranted = lOperations.split(",");
        for (int i = 0; i < lGranted.length; i++) {
            // Entries are trimmed and compared without regard to case, so "GetCapabilities,
            // getmap" grants GetMap.
            if (lGranted[i].trim().equalsIgnoreCase(pOperation)) {
                return true;
            }
        }
        return false;
    }
}
