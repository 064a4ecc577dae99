/*
 * Builds an exception handler from configured parameters and an id.
 */
package org.n52.security.service.enforcement.exception;

import java.util.Map;

public interface ExceptionHandlerFactory {

    ExceptionHandler create(Map pParameters, String pId);
}
