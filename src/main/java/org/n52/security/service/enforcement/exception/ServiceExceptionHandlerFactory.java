/*
 * Ignores both arguments and returns a new ServiceExceptionHandler, which holds no state, on every
 * call.
 */
package org.n52.security.service.enforcement.exception;

import java.util.Map;

public class ServiceExceptionHandlerFactory implements ExceptionHandlerFactory {

    public ExceptionHandler create(Map pParameters, String pId) {
        return new ServiceExceptionHandler();
    }
}
