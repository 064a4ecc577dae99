/*
 * Turns an exception into the Transferable sent back to the client, so a denied request still gets
 * a regular reply.
 */
package org.n52.security.service.enforcement.exception;

import java.io.IOException;

import org.n52.security.common.protocol.artifact.Transferable;

public interface ExceptionHandler {

    /**
     * The answer to the client for an exception.
     */
    Transferable handleException(Exception pException) throws IOException;
}
