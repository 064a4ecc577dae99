/*
 * Sends a prepared request Transferable to a destination and returns the reply as a Transferable.
 */
package org.n52.security.service.enforcement.forward;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;

public interface RequestForward {

    Transferable forward(Transferable pRequest) throws ServiceException;
}
