/*
 * Uses the configured parameters themselves as the policy map of user names to operation lists.
 */
package org.n52.security.service.enforcement.pdp;

import java.util.Map;

public class SimplePDPProxyFactory implements PDPProxyFactory {

    public PDPProxy create(Map pParameters, String pId) {
        return new SimplePDPProxy(pParameters);
    }
}
