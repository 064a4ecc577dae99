/*
 * Converts any exception into an AccessDenied ServiceExceptionReport; ServiceException carries the
 * message over and escapes it.
 */
package org.n52.security.service.enforcement.exception;

import java.io.IOException;

import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;

/**
 * Answers with the ServiceException report of the exception's message, code AccessDenied.
 */
public class ServiceExceptionHandler implements ExceptionHandler {

    public Transferable handleException(Exception pException) throws IOException {
        // A null message is rendered as the text null, and any code the exception had is replaced
        // by AccessDenied.
        return new ServiceException(pException.getMessage(), "AccessDenied").getAsTransferable();
    }
}
