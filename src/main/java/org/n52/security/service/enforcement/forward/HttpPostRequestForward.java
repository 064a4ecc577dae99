/*
 * Forwards an intercepted request to the protected service as an HTTP POST whose body is the
 * request payload stream. The base class copies request attributes into headers and applies proxy
 * settings. The reply comes back as a Transferable, and any failure is logged and rethrown as a
 * ServiceException with code ServiceError.
 */
package org.n52.security.service.enforcement.forward;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;

public class HttpPostRequestForward extends HttpRequestForward {

	private static Logger sLogger = Logger.getLogger(HttpPostRequestForward.class);

	public HttpPostRequestForward(URL pDestination, String pFacadeUrl) {
		super(pDestination, pFacadeUrl);
	}

	/**
	 * @see RequestForward#forward
	 */
	public Transferable forward(Transferable pRequest) throws ServiceException {
		try {
			String protectedServiceName = getServiceEndpoint();

			// The URL object is used only for the per-host proxy lookup; a malformed endpoint
			// throws here and is wrapped by the catch below.
			URL protectedServiceURL = new URL(protectedServiceName);
			PostMethod lPostMethod = new PostMethod(protectedServiceName);
			
			//add the request's attributes as request headers
			addHeaderAttributes(lPostMethod, pRequest);
			
			// add request payload as request entity
			lPostMethod.setRequestEntity(new InputStreamRequestEntity(pRequest.getPayload().getAsStream()));
			
			if (sLogger.isDebugEnabled()) {
                sLogger.debug(pRequest.getPayload().toString());
			}

			// executeMethod sends the body and reads the status line and headers; handleResponse
			// then wraps the body stream and headers.
			HttpClient client = addProxySettings(protectedServiceURL, new HttpClient());
			client.executeMethod(lPostMethod);
			return handleResponse(lPostMethod);
		} catch (Exception e) {
			sLogger.error("Forward Error:", e);
			throw new ServiceException(e.getMessage(), "ServiceError", e);
		}
	}
}
