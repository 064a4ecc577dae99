/*
 * Shared base for forwarding requests with Apache Commons HttpClient. It keeps the destination and
 * facade URLs and offers helpers that the GET and POST subclasses call in a fixed order: copy
 * request attributes into request headers, configure the proxy host and credentials for the
 * target, execute, then convert the response into a Transferable. That Transferable carries the
 * body stream, content type, charset and every response header. A single static ProxyManager is
 * shared by all instances and subclasses.
 */
package org.n52.security.service.enforcement.forward;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.log4j.Logger;
import org.n52.security.common.protocol.artifact.HttpHeaderAttribute;
import org.n52.security.common.protocol.artifact.TransferAttribute;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.common.protocol.artifact.TransferableFactory;
import org.n52.security.util.ProxyManager;

public abstract class HttpRequestForward implements RequestForward {
    private static final Logger sLogger = Logger.getLogger(HttpRequestForward.class);

    private URL mDestination;

    private String mFacadeUrl;
    
    /**
     * Static and protected, so one instance serves every forwarder; its per-URL answers decide the
     * proxy host and credentials.
     */
    protected static ProxyManager proxyManager = new ProxyManager();

    public HttpRequestForward(URL pDestination, String pFacadeUrl) {
        mDestination = pDestination;
        // A null facade URL becomes the empty string, so getFacadeUrl never returns null.
        mFacadeUrl = (pFacadeUrl == null) ? "" : pFacadeUrl;
        // Each construction sets a JVM-wide system property and re-registers the global "https"
        // protocol with the standard default port 443. This affects every HttpClient in the
        // process.
        System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
        Protocol lHttps = new Protocol("https", new SSLProtocolSocketFactory(), 443);
        Protocol.registerProtocol("https", lHttps);
    }

    public String getServiceEndpoint() {
        // Returns the destination in its full string form, including any query, which the GET
        // subclass scans for '?'.
        return mDestination.toString();
    }

    public String getFacadeUrl() {
        return mFacadeUrl;
    }
    
    protected HttpClient addProxySettings(URL pProtectedServiceURL, HttpClient pClient) {
        // A null client is replaced by a new one, so callers must use the returned client rather
        // than the one they passed in.
        if (pClient == null) {
            pClient = new HttpClient();
        }
        // A null proxy host from the manager leaves the client connecting directly; proxy
        // credentials are set for any scope either way.
        ProxyHost proxy = proxyManager.getProxyHost(pProtectedServiceURL);
        pClient.getHostConfiguration().setProxyHost(proxy);
        pClient.getState().setProxyCredentials(AuthScope.ANY,
                proxyManager.getProxyCredentials(pProtectedServiceURL));
        if (proxy != null) {
            sLogger.debug("for server " + pProtectedServiceURL + " using proxy: '" + 
                    proxy.getHostName() + "'");
        } else {
            sLogger.debug("for server " + pProtectedServiceURL + " not using proxy!");
        }
        
        return pClient;
    }
    
    protected HttpMethodBase addHeaderAttributes(HttpMethodBase pMethod, Transferable pTransferable)
            throws IOException {
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("HttpRequestForward.addHeaderAttributes");
        }
        // add attributes from Service to HTTP Request
        Iterator lIt = pTransferable.getAttributes().iterator();
        if (pMethod.getParams() != null) {
            // reset the default content charset
            pMethod.getParams().setContentCharset("");
        }
        while (lIt.hasNext()) {
            TransferAttribute lAttribute = (TransferAttribute) lIt.next();
            // Each attribute becomes its own header, so repeated names produce repeated headers.
            // An attribute whose value is not a String makes the cast throw ClassCastException,
            // and that attribute is skipped.
            try {
                pMethod.addRequestHeader(lAttribute.getName(), (String) lAttribute.getValue());
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("Add RequestHeader -> " + lAttribute.getName() + "="
                                  + lAttribute.getValue());
                }
            } catch (ClassCastException e) {
                // ignored because only http headers of AttributeType String
                // are handled
            }
        }
        return pMethod;
    }

    protected Transferable handleResponse(HttpMethodBase pMethod) throws IOException {
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("HttpRequestForward.handleResponse");
        }

        Header lCTHeader = pMethod.getResponseHeader("Content-Type");
        // A missing Content-Type header yields a null content type instead of an exception.
        String lContentType = (lCTHeader != null) ? lCTHeader.getValue() : null;
        String lCharset = pMethod.getResponseCharSet();
        // An empty charset is turned into null, so the factory receives either a real charset name
        // or null.
        if (lCharset != null && lCharset.length() == 0) {
            lCharset = null;
        }

        Header[] lHeader = pMethod.getResponseHeaders();

        // The body is handed over as a live stream rather than read into memory, so the returned
        // Transferable reads from the method's connection.
        InputStream lResponseStream = pMethod.getResponseBodyAsStream();
        Transferable lRes = TransferableFactory.getInstance().createStreamTransferable(
                                                                                       lContentType,
                                                                                       lResponseStream,
                                                                                       lCharset);
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("Response - Content-Type = '" + lContentType + "'");
            sLogger.debug("Response - Charset = '" + lCharset + "'");
        }

        // Every response header, in received order and including duplicates, is copied onto the
        // result as an HTTP header attribute.
        for (int i = 0; i < lHeader.length; i++) {
            lRes.addAttribute(HttpHeaderAttribute.createHttpHeaderAttribute(lHeader[i].getName(),
                                                                            lHeader[i].getValue()));
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("Add Response HeaderAttribute -> " + lHeader[i].getName() + " = "
                              + lHeader[i].getValue());
            }
        }
        return lRes;
    }
}
