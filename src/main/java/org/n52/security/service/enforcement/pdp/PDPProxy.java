/*
 * Answers yes or no for a user and an operation name.
 */
package org.n52.security.service.enforcement.pdp;

/**
 * Asks a policy decision point.
 */
public interface PDPProxy {

    boolean isPermitted(String pUser, String pOperation);
}
