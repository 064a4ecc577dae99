/*
 * Forwards an intercepted request to the protected service as an HTTP GET. The request payload is
 * treated as a query string, merged with any query already in the destination URL, split into
 * name/value pairs and sent. The shared base class supplies the endpoint, copies request
 * attributes into headers, applies proxy settings and turns the reply into a Transferable.
 */
package org.n52.security.service.enforcement.forward;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.service.enforcement.servicerequest.Key;
import org.n52.security.service.enforcement.servicerequest.QueryStringPayload;

public class HttpGetRequestForward extends HttpRequestForward {

	private static Logger sLogger = Logger.getLogger(HttpGetRequestForward.class);

	public HttpGetRequestForward(URL pDestination) {
		super(pDestination, null);
	}
	
	public HttpGetRequestForward(URL pDestination, String pFacadeUrl) {
		super(pDestination, pFacadeUrl);
	}

	/**
	 * @see RequestForward#forward
	 */
	public Transferable forward(Transferable pRequest)
		throws ServiceException {
		
		String protectedServiceName = getServiceEndpoint();
		String concatChar = "?";
        int index = protectedServiceName.indexOf("?");
        if (index != -1) {
            if (index == protectedServiceName.length() - 1) {
                concatChar = "";
            } else {
                concatChar = "&";
            }
        }
        StringBuffer lRequestString = new StringBuffer(protectedServiceName);
		lRequestString.append( concatChar);
		lRequestString.append(pRequest.getPayload().toString());

        // Without a '?', the separator was inserted at the endpoint's length, so index+1 skips it.
        // Either way the substring is everything after the first '?', which is the endpoint's own
        // query plus the payload ('a=1&b=2' above).
        if (index == -1) {
            index = protectedServiceName.length();
        }
        String lQueryString = lRequestString.substring(index + 1);

		//create a QueryStringPayload of the query string and fetch the resulting NameValuePair[]
		QueryStringPayload lPayload = new QueryStringPayload(lQueryString);
		// The array is sized from the parsed payload and filled in iteration order, with each Key
		// unwrapped to its string name.
		NameValuePair[] lNameValuePairs = new NameValuePair[lPayload.size()];
		Iterator it = lPayload.iterator();
		int i = 0;
		while (it.hasNext()) {
			Map.Entry lEntry = (Map.Entry) it.next();
			lNameValuePairs[i] = new NameValuePair(((Key) lEntry.getKey()).getKey(), (String) lEntry.getValue());
			i++;
		}
		
		// Only code from here on is inside the try, so failures here are logged and rethrown as a
		// ServiceException with code ServiceError, while anything thrown by the parsing above
		// propagates unchanged.
		try {
			URL protectedServiceURL = new URL(protectedServiceName);
			// The method is built from the endpoint including any query it had. setQueryString
			// then replaces that query with the merged pairs, so the endpoint's original
			// parameters are sent only through the rebuilt list.
			GetMethod lGetMethod = new GetMethod(protectedServiceName);
	
			// set the recreated query string
			lGetMethod.setQueryString(lNameValuePairs);
			
			// add the request's attributes as request headers
			addHeaderAttributes(lGetMethod, pRequest);
	
			HttpClient client = addProxySettings(protectedServiceURL, new HttpClient());
			client.executeMethod(lGetMethod);
			
			return handleResponse(lGetMethod);
		} catch (Exception e) {
		    sLogger.error(e);
			throw new ServiceException(e.getMessage(), "ServiceError", e);
		}
	}

}
