/*
 * Builds a PDP proxy from configured parameters and an id.
 */
package org.n52.security.service.enforcement.pdp;

import java.util.Map;

public interface PDPProxyFactory {

    PDPProxy create(Map pParameters, String pId);
}
