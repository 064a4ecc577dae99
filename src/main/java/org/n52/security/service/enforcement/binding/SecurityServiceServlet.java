/*
 * Exposes the policy enforcement service over HTTP as a servlet. init loads the configuration from
 * the classpath and wraps it in the service implementation; both are then shared by every request.
 * GET requests and form-encoded POSTs are routed by the REQUEST parameter. Other POSTs are parsed
 * as XML, and the name of the first element carrying a service attribute selects the operation.
 * Each branch builds a request object, validates it, calls the service and streams the result
 * through writeTransferable. Any failure becomes a ServiceException whose transferable form is
 * written as the response body.
 */
package org.n52.security.service.enforcement.binding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.n52.security.common.protocol.PolicyEnforcementService;
import org.n52.security.common.protocol.artifact.PolicyEnforcementServiceCapabilities;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.SessionInfo;
import org.n52.security.common.protocol.artifact.TransferAttribute;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.service.enforcement.DoServiceRequest;
import org.n52.security.service.enforcement.PolicyEnforcementServiceConfiguration;
import org.n52.security.service.enforcement.PolicyEnforcementServiceImpl;
import org.n52.security.service.enforcement.binding.wss1_1.CloseSessionGetRequest;
import org.n52.security.service.enforcement.binding.wss1_1.CloseSessionPostRequest;
import org.n52.security.service.enforcement.binding.wss1_1.DoServiceGetRequest;
import org.n52.security.service.enforcement.binding.wss1_1.DoServicePostRequest;
import org.n52.security.service.enforcement.binding.wss1_1.GetCapabilitiesGetRequest;
import org.n52.security.service.enforcement.binding.wss1_1.GetCapabilitiesPostRequest;
import org.n52.security.service.enforcement.binding.wss1_1.GetSessionGetRequest;
import org.n52.security.service.enforcement.binding.wss1_1.GetSessionPostRequest;
import org.n52.security.util.XMLUtils;
import org.n52.security.util.XPathHelper;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SecurityServiceServlet extends HttpServlet {
    private static Logger sLogger = Logger.getLogger(SecurityServiceServlet.class);

    /**
     * Returns an empty input for every external entity, so DOCTYPE references in a posted document
     * are never fetched or expanded during parsing.
     */
    private static final EntityResolver sEmptyEntityResolver = new EntityResolver() {
        public InputSource resolveEntity(String pPublicId, String pSystemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * One transformer shared by all threads, used only to pretty-print request documents for debug
     * logging. Transformer instances are not thread-safe, hence the synchronized use below.
     */
    private static Transformer sTrans;
    
    private PolicyEnforcementService mPES;
    private PolicyEnforcementServiceConfiguration mPESConfig;
    
    static {
        try {
            // If creation fails the error is only logged and sTrans stays null.
            sTrans = TransformerFactory.newInstance().newTransformer();
            sTrans.setOutputProperty(OutputKeys.INDENT, "yes");
        } catch (Exception e) {
            e.printStackTrace();
            sLogger.error(null, e);
        }
    }

    /**
     * Handles GET requests.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        processGetRequest(request, response);

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        processPostRequest(req, res);
    }
    
    public String getServletInfo() {
        return "Web Security Service 1.1";
    }

    /**
     * Initializes the servlet
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {
            sLogger.info("\n+++ WSS initialization for servlet "
                    + config.getServletName()
                    + " at "
                    + config.getServletContext().getRealPath(".")
                    + " ...");
            
            // Only the directory is passed, so the default configuration file name is used.
            mPESConfig = PolicyEnforcementServiceConfiguration.load("/conf/pes/");
            mPES = new PolicyEnforcementServiceImpl(mPESConfig);
            // The wss.url binding parameter appears only in log messages here.
            sLogger.info("\n+++ WSS "+mPESConfig.getBindingParameter("wss.url")+" initialization SUCESSFUL");
        } catch (Exception e) {
            // mPESConfig is still null when load itself failed, hence the guard.
            sLogger.fatal("\n+++ WSS "
                    + (mPESConfig == null ? null : mPESConfig.getBindingParameter("wss.url"))
                    + " initialization FAILED", e);
            // Rethrowing as ServletException makes the container refuse to put the servlet into
            // service, so requests never reach a null mPES.
            throw new ServletException("Could not initialize WSS.", e);
        }
    }
    
    private void processPostRequest(HttpServletRequest req,
            HttpServletResponse res) throws IOException {

        sLogger.info("incoming POST-request, contentType: "
                + req.getContentType());

        // Form bodies are readable through getParameter, so they are handled exactly like a query
        // string.
        if ("application/x-www-form-urlencoded".equals(req.getContentType()) || 
            "application/x-www-form-encoded".equals(req.getContentType())) {
            // HTTP-Post with form-contents: so do it just as a Get!
            sLogger
                    .debug("forwarding POST request to GET procession due to content type");
            processGetRequest(req, res);
        } else { // !! form-encoded
            // Stays empty if no element with a service attribute is found, which leads to the
            // InvalidFormat exception below.
            String reqType = "";
            try {
                Document document;
                
                // Without a declared request encoding the body is parsed as UTF-8.
                String lCharacterEncoding = req.getCharacterEncoding();
                
                DocumentBuilder lBuilder = XMLUtils.getDocumentBuilder();
                // The shared empty resolver is set on every builder before parsing.
                lBuilder.setEntityResolver(sEmptyEntityResolver);
                
                if (lCharacterEncoding == null)
                {
                    document = lBuilder.parse(req
                        .getInputStream(), "UTF-8");
                }
                else
                {
                    document = lBuilder.parse(req
                        .getInputStream(), req.getCharacterEncoding());
                }
                
                XPathHelper xPath = new XPathHelper(document);

                // Selects every element with exactly one service attribute; only the first in
                // document order is used, and its node name becomes the operation.
                NodeList nl = xPath.queryXPath("//*[count(@service)=1]");

                if (nl.getLength() > 0) {
                    reqType = nl.item(0).getNodeName();
                    sLogger.info("operation: " + reqType);

                    // Serialising the whole document is skipped unless debug logging is on;
                    // failing to serialise only logs a warning.
                    if (sLogger.isDebugEnabled()) {
                        try {
                            StringWriter sw = new StringWriter();
                            synchronized (sTrans) {
                                sTrans.transform(new DOMSource(document),
                                        new StreamResult(sw));
                            }
                            sLogger.debug("request document \n" + sw.toString());
                        } catch (TransformerException e) {
                            sLogger.warn("Unable to log request");
                        }
                    }

                } else {
                    sLogger.error("Error parsing incoming POST request");
                }

                if (reqType == null || reqType.equals("")) {
                    throw new ServiceException("Missing REQUEST parameter",
                            "InvalidFormat");
                }

                // DoService must match in exact case here, while the other POST operations are
                // compared case-insensitively.
                if (reqType.equals("DoService")) {

                    DoServicePostRequest doPost = new DoServicePostRequest(
                            document, 
                            mPESConfig.getAuthenticationModule());
                    
                    // The caller's address is stored before validation and the service call, so it
                    // travels with the request parameters.
                    doPost.getParameters().put("request.ip", req.getRemoteAddr());
                    
                    // The facade URL is filled in before validate, so validation sees the
                    // defaulted value.
                    setFacadeUrlToServletUrl(doPost, req);
                    doPost.validate();
                    
                    Transferable doc = ((PolicyEnforcementServiceImpl)mPES).doService(doPost);

                    // A null result is turned into a ServiceError exception instead of writing an
                    // empty response.
                    if (doc == null) {
                        throw new ServiceException("DoService request produced no response", "ServiceError");
                    }
                    
                    writeTransferable(doc, res);

                } else if (reqType.equalsIgnoreCase("GetCapabilities")) {

                    GetCapabilitiesPostRequest doPost = new GetCapabilitiesPostRequest(document);
                    doPost.validate();

                    PolicyEnforcementServiceCapabilities doc = mPES.getCapabilities(doPost.getVersion(), 
                                                                                    doPost.getService());
                
                    writeTransferable(doc.getAsTransferable(), res);

                } else if (reqType.equalsIgnoreCase("GetSession")) {

                    GetSessionPostRequest doPost = new GetSessionPostRequest(document, 
                                                                             mPESConfig.getAuthenticationModule());
                    doPost.validate();

                    SessionInfo lSessionInfo = mPES.getSession(doPost.getVersion(), doPost.getCredentials());
                    
                    writeTransferable(lSessionInfo.getAsTransferable(), res);

                } else if (reqType.equalsIgnoreCase("CloseSession")) {

                    CloseSessionPostRequest doPost = new CloseSessionPostRequest(document);
                    doPost.validate();

                    // CloseSession writes no response body.
                    mPES.closeSession(doPost.getVersion(), doPost.getSessionID());

                }

            } catch (Exception e) {
                ServiceException se;
                // Only unexpected exceptions are logged and wrapped with code ServiceError.
                // ServiceExceptions from validation or the service are passed through unchanged
                // and written as they are.
                if (!(e instanceof ServiceException)) {
                    sLogger.error(e.getMessage(), e);
                    se = new ServiceException(e.getMessage(), "ServiceError");
                } else {
                    se = (ServiceException) e;
                }
                writeTransferable(se.getAsTransferable(), res);
            }
        } // !! form-encoded
    }
    
    /**
     * Ensures that the field "FacadeUrl" has a value. If not, it will be set to
     * the current HttpServletRequest value.
     * 
     * @param pDo
     *            The <code>DoServiceRequest</code> to consult and apply the
     *            value to.
     * @param req
     *            the HttpServletRequest requested the <code>DoService</code>
     */
    private void setFacadeUrlToServletUrl(DoServiceRequest pDo, HttpServletRequest req)
    {
        // An explicit facade URL in the request wins. Otherwise the URL is rebuilt from this
        // servlet's own request: scheme, host, port, context path and servlet path. The port is
        // always included, for example ":80" even for plain http.
        if (pDo.getFacadeUrl() == null || pDo.getFacadeUrl().length() == 0) {
            pDo.setFacadeUrl(
                    req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + req.getServletPath());
        }
    }

    private void processGetRequest(HttpServletRequest req,
            HttpServletResponse res) throws IOException {

        sLogger.info("processing GET request: " + req.getQueryString());
        try {

            // The parameter name is matched exactly as REQUEST, while its value is compared
            // case-insensitively.
            String reqType = req.getParameter("REQUEST");
            sLogger.info("operation: " + reqType);

            if (reqType != null && !reqType.equals("")) {
                
                if (reqType.equalsIgnoreCase("GetCapabilities")) {

                    GetCapabilitiesGetRequest doGet = new GetCapabilitiesGetRequest(
                            req);
                    doGet.validate();                    
                    
                    PolicyEnforcementServiceCapabilities doc = mPES.getCapabilities(doGet.getVersion(), 
                                                                                    doGet.getService());
                
                    writeTransferable(doc.getAsTransferable(), res);                                        

                } else if (reqType.equalsIgnoreCase("GetSession")) {

                    GetSessionGetRequest doGet = new GetSessionGetRequest(req,
                            mPESConfig.getAuthenticationModule());

                    doGet.validate();

                    SessionInfo lInfo = mPES.getSession(doGet.getVersion(), 
                                                        doGet.getCredentials());
                    writeTransferable(lInfo.getAsTransferable(), res);

                } else if (reqType.equalsIgnoreCase("CloseSession")) {

                    CloseSessionGetRequest doGet = new CloseSessionGetRequest(
                            req);
                    doGet.validate();

                    mPES.closeSession(doGet.getVersion(), doGet.getSessionID());
                    
                } else if (reqType.equalsIgnoreCase("DoService")) {

                    DoServiceGetRequest doGet = new DoServiceGetRequest(req,
                            mPESConfig.getAuthenticationModule());
                    
                    // Same sequence as the POST DoService branch: record the client address,
                    // default the facade URL, then validate.
                    doGet.getParameters().put("request.ip", req.getRemoteAddr());
                    
                    setFacadeUrlToServletUrl(doGet, req);
                    doGet.validate();
                    
                    Transferable doc = ((PolicyEnforcementServiceImpl)mPES).doService(doGet);

                    if (doc == null) {
                        throw new ServiceException("DoService request produced no response", "ServiceError");
                    }
                    
                    writeTransferable(doc, res);

                }             

            } else { // !operation null
                // A missing or empty REQUEST parameter is answered with an InvalidFormat exception
                // document rather than thrown.
                ServiceException lSe = new ServiceException("Missing REQUEST parameter",
                        "InvalidFormat");
                writeTransferable(lSe.getAsTransferable(), res);
            }
        } catch (Exception e) {
            // Unlike the POST path, every exception is logged here, including ServiceExceptions.
            sLogger.error(e.getMessage(), e);
            ServiceException se = (e instanceof ServiceException) ? (ServiceException) e
                    : new ServiceException(e.getMessage(), "ServiceError");
            writeTransferable(se.getAsTransferable(), res);
        }        
    }
    
    /**
     * Headers are added before the body is written, because once the output stream is written and
     * committed the servlet container ignores further headers.
     */
    private void writeTransferable(Transferable pTransferable,
                                    HttpServletResponse pResp) {        
        addHeader(pResp, pTransferable.getAttribute("Content-Type"));
        addHeader(pResp, pTransferable.getAttribute("Content-Encoding"));
        addHeader(pResp, pTransferable.getAttribute("Cookie"));
        writeStream(pResp, pTransferable);        
    }
    
    /**
     * Attributes absent from the transferable are skipped, so only headers actually present are
     * sent. The value is cast to String.
     */
    private void addHeader(HttpServletResponse pResp, TransferAttribute pAttribute) {
        if (pAttribute == null) {
            return;
        }
        pResp.addHeader(pAttribute.getName(), 
                        (String)pAttribute.getValue());
    }
    
    private void writeStream(HttpServletResponse pResp,
                                Transferable pTransferable) {
        OutputStream lOutStream = null;
        InputStream lInStream = null;
        try {
            lOutStream = pResp.getOutputStream();
            lInStream = pTransferable.getPayload().getAsStream();
            // Copies the payload in 256-byte chunks. Only lLen bytes of each read are written, so
            // for a 600-byte payload the writes are 256, 256 and 88 bytes.
            byte[] lBuffer = new byte[256];
            int lLen = -1;
            while ((lLen = lInStream.read(lBuffer)) != -1) {
                lOutStream.write(lBuffer, 0, lLen);
            }
        } catch (IOException e) {
            // Copy errors are only logged; by then headers may already be sent, so no error
            // document is written.
            sLogger.error("Fehler !!!", e);
        }
        finally {
            // Output is flushed and closed before the input is closed, and a failure closing
            // either stream is ignored so the other is still closed.
            try {
                if (lOutStream != null) {
                    lOutStream.flush();
                    lOutStream.close();
                }
            } catch (IOException e) {
                
            }
            try {
                if (lInStream != null) {
                    lInStream.close();
                }
            } catch (IOException e) {
                
            }
        }
    }

}
