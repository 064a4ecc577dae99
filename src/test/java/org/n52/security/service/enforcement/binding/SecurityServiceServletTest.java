/*
 * Runs the security servlet's HTTP bindings end to end. Each test sends WSS requests by GET or
 * POST through HttpURLConnection to Jetty, and the servlet either answers itself or forwards the
 * request to the in-test secured service. That service's handler stores what it received in static
 * fields, which forget() resets before every test. A test can then check both what the caller got
 * and whether, and how, the request reached the secured service. Both servers start once for the
 * class, and the secured one must listen on port 8090 because the loaded configuration points
 * there.
 */
package org.n52.security.service.enforcement.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.apache.commons.httpclient.protocol.Protocol;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.common.protocol.artifact.Payload;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.service.enforcement.PolicyEnforcementServiceConfiguration;
import org.n52.security.service.enforcement.forward.HttpGetRequestForward;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the servlet in Jetty with the shipped configuration; an in-test server on the port of its
 * ServiceEndpoint plays the secured service and records what it receives.
 */
public class SecurityServiceServletTest {

    private static final String sPassword = "urn:opengeospatial:authNMethod:OWS:1.0:password";
    /**
     * Prefix of every DoService query; a test appends the auth method, then CREDENTIALS and the
     * service request.
     */
    private static final String sDoService = "REQUEST=DoService&SERVICE=WSS&VERSION=1.1&AUTHMETHOD=";
    /**
     * SERVICEREQUEST carries the wrapped request URL-encoded (%3D is =, %26 is &). The servlet
     * must decode it once, since the tests expect it to reach the secured service as
     * /wms?REQUEST=GetMap&LAYERS=world.
     */
    private static final String sGetMap = "&DCPTYPE=HTTP_GET&SERVICEREQUEST=REQUEST%3DGetMap%26LAYERS%3Dworld";
    private static final String sAnswer = "the secured service's answer";

    private static Server sJetty;
    private static HttpServer sSecuredService;
    private static String sWssUrl;

    // what the secured service received last, and the Content-Type of the servlet's last answer
    private static String sReceivedMethod;
    private static String sReceivedURI;
    private static String sReceivedBody;
    /**
     * forget() does not clear this field, so it only means something right after the request()
     * call that set it.
     */
    private static String sResponseType;

    @BeforeClass
    public static void start() throws Exception {
        sSecuredService = HttpServer.create(new InetSocketAddress(8090), 0);
        sSecuredService.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                // These fields are filled before the answer is sent, so once the servlet's reply
                // reaches the test they hold this request's values.
                sReceivedMethod = pExchange.getRequestMethod();
                sReceivedURI = pExchange.getRequestURI().toString();
                sReceivedBody = read(pExchange.getRequestBody());
                byte[] lAnswer = sAnswer.getBytes("UTF-8");
                pExchange.getResponseHeaders().set("Content-Type", "text/plain");
                // The exact length sets Content-Length, and the headers must go out before the
                // body is written.
                pExchange.sendResponseHeaders(200, lAnswer.length);
                pExchange.getResponseBody().write(lAnswer);
                pExchange.close();
            }
        });
        sSecuredService.start();

        // Port 0 lets the system pick a free port; the real port is read from the connector after
        // start().
        sJetty = new Server(0);
        ServletContextHandler lContext = new ServletContextHandler();
        lContext.addServlet(SecurityServiceServlet.class, "/wss");
        sJetty.setHandler(lContext);
        sJetty.start();
        sWssUrl = "http://localhost:" + ((ServerConnector) sJetty.getConnectors()[0]).getLocalPort()
                + "/wss";
    }

    @AfterClass
    public static void stop() throws Exception {
        sJetty.stop();
        // A delay of 0 stops the JDK server without waiting for open exchanges to finish.
        sSecuredService.stop(0);
    }

    @Before
    public void forget() {
        // Clearing these before each test lets assertNull(sReceivedURI) prove that nothing in this
        // test reached the secured service.
        sReceivedMethod = null;
        sReceivedURI = null;
        sReceivedBody = null;
    }

    private static String read(InputStream pStream) {
        // The \A delimiter matches only at the start of input, so the whole stream becomes one
        // token; an empty stream has no token and gives "".
        Scanner lScanner = new Scanner(pStream, "UTF-8").useDelimiter("\\A");
        return lScanner.hasNext() ? lScanner.next() : "";
    }

    /**
     * GET with the query, or POST of the body when one is given.
     */
    private static String request(String pQuery, String pContentType, String pBody)
            throws IOException {
        HttpURLConnection lConnection = (HttpURLConnection) new URL(
                pQuery == null ? sWssUrl : sWssUrl + "?" + pQuery).openConnection();
        // setDoOutput switches HttpURLConnection from GET to POST.
        if (pBody != null) {
            lConnection.setDoOutput(true);
            lConnection.setRequestProperty("Content-Type", pContentType);
            OutputStream lOut = lConnection.getOutputStream();
            lOut.write(pBody.getBytes("UTF-8"));
            lOut.close();
        }
        // Asking for the Content-Type sends the request and reads the response headers.
        sResponseType = lConnection.getContentType();
        // getInputStream throws for an error status, so the tests that read exception reports
        // expect those reports to arrive with a non-error status.
        return read(lConnection.getInputStream());
    }

    private static String get(String pQuery) throws IOException {
        return request(pQuery, null, null);
    }

    private static String postXml(String pBody) throws IOException {
        return request(null, "text/xml", pBody);
    }

    private static String getSessionPost(String pCredentials) throws IOException {
        return postXml("<GetSession service=\"WSS\" version=\"1.1\"><AuthMethod>" + sPassword
                + "</AuthMethod><Credentials>" + pCredentials + "</Credentials></GetSession>");
    }

    private static String sessionID(String pSessionInfo) {
        // Keeps only the text between the SessionID tags, so
        // <SessionInfo><SessionID>abc</SessionID></SessionInfo> gives abc. Because . stops at line
        // breaks, this relies on a one-line answer, which the GetSession test checks with
        // matches().
        return pSessionInfo.replaceAll(".*<SessionID>(.+)</SessionID>.*", "$1");
    }

    @Test
    public void getCapabilitiesByGetAndPost() throws Exception {
        assertTrue(get("REQUEST=GetCapabilities&SERVICE=WSS").contains("<Capabilities"));
        assertTrue(postXml("<GetCapabilities service=\"WSS\"/>").contains("<Capabilities"));
    }

    @Test
    public void getSessionGivesAnIdOnlyForTheRightPassword() throws Exception {
        String lInfo = get("REQUEST=GetSession&SERVICE=WSS&VERSION=1.1&AUTHMETHOD=" + sPassword
                + "&CREDENTIALS=alice:alice-pw");
        assertTrue(lInfo.matches("<SessionInfo><SessionID>.+</SessionID></SessionInfo>"));
        assertTrue(getSessionPost("bob:bob-pw").contains("<SessionID>"));

        // Alice's name with Bob's password: both are valid, but not as a pair, so authentication
        // must fail.
        String lDenied = getSessionPost("alice:bob-pw");
        assertTrue(lDenied.contains("<ServiceExceptionReport"));
        assertTrue(lDenied.contains("code=\"AuthenticationFailed\""));
        assertFalse(lDenied.contains("SessionID"));
    }

    @Test
    public void doServiceBySessionUntilCloseSession() throws Exception {
        String lSessionID = sessionID(getSessionPost("alice:alice-pw"));
        String lDoService = sDoService + "urn:opengeospatial:authNMethod:OWS:1.0:session"
                + "&CREDENTIALS=" + lSessionID + sGetMap;
        assertEquals(sAnswer, get(lDoService));
        assertEquals("/wms?REQUEST=GetMap&LAYERS=world", sReceivedURI);

        // CloseSession is expected to answer with an empty body.
        assertEquals("", get("REQUEST=CloseSession&SERVICE=WSS&VERSION=1.1&SESSIONID=" + lSessionID));
        // Cleared again so that the next assertNull reflects only the request made with the closed
        // session.
        forget();
        assertTrue(get(lDoService).contains("<ServiceExceptionReport"));
        assertNull(sReceivedURI);
    }

    @Test
    public void doServiceByGetRelaysTheAnswer() throws Exception {
        assertEquals(sAnswer, get(sDoService + sPassword + "&CREDENTIALS=alice:alice-pw" + sGetMap));
        assertEquals("GET", sReceivedMethod);
        assertEquals("/wms?REQUEST=GetMap&LAYERS=world", sReceivedURI);
        assertEquals("text/plain", sResponseType);
        // https URLs without a port still go to the standard port after a forward
        assertEquals(443, Protocol.getProtocol("https").getDefaultPort());
    }

    @Test
    public void doServiceByPostForwardsTheXml() throws Exception {
        // The CDATA content is expected to reach the secured service unchanged, as the POST body.
        String lAnswer = postXml("<DoService service=\"WSS\" version=\"1.1\"><AuthMethod>" + sPassword
                + "</AuthMethod><Credentials>alice:alice-pw</Credentials><DCPType>HTTP_POST</DCPType>"
                + "<ServiceRequest><![CDATA[<GetMap layers=\"world\"/>]]></ServiceRequest></DoService>");
        assertEquals(sAnswer, lAnswer);
        assertEquals("POST", sReceivedMethod);
        assertEquals("<GetMap layers=\"world\"/>", sReceivedBody);
    }

    @Test
    public void doServiceDeniedByThePolicy() throws Exception {
        // Bob's credentials pass authentication, as the GetSession test shows, so this
        // AccessDenied comes from the policy, and nothing may be forwarded.
        String lAnswer = get(sDoService + sPassword + "&CREDENTIALS=bob:bob-pw" + sGetMap);
        assertTrue(lAnswer.contains("code=\"AccessDenied\""));
        assertNull(sReceivedURI);
    }

    @Test
    public void missingRequestIsInvalidFormat() throws Exception {
        String lByGet = get("SERVICE=WSS");
        assertTrue(lByGet.contains("code=\"InvalidFormat\""));
        assertTrue(postXml("<Nothing/>").contains("code=\"InvalidFormat\""));
        // A form-encoded POST body must give a report equal, character for character, to the GET
        // one. So the servlet has to read such a body like a query string, and the report may hold
        // nothing that varies between requests.
        assertEquals(lByGet, request(null, "application/x-www-form-urlencoded", "SERVICE=WSS"));
    }

    @Test
    public void invalidRequestsKeepTheirCodes() throws Exception {
        // Without Credentials the request is incomplete rather than wrong. The next three requests
        // carry a wrong service, an unsupported version and an unknown DCP type.
        assertTrue(postXml("<GetSession service=\"WSS\" version=\"1.1\"><AuthMethod>" + sPassword
                + "</AuthMethod></GetSession>").contains("code=\"MissingParameterValue\""));
        assertTrue(postXml("<GetCapabilities service=\"WMS\"/>")
                .contains("code=\"InvalidParameterValue\""));
        assertTrue(postXml("<CloseSession service=\"WSS\" version=\"1.0\"><SessionID>x</SessionID>"
                + "</CloseSession>").contains("code=\"InvalidParameterValue\""));
        assertTrue(postXml("<DoService service=\"WSS\" version=\"1.1\"><AuthMethod>" + sPassword
                + "</AuthMethod><Credentials>alice:alice-pw</Credentials><DCPType>SOAP</DCPType>"
                + "<ServiceRequest>REQUEST=GetMap</ServiceRequest></DoService>")
                .contains("code=\"InvalidParameterValue\""));
        assertNull(sReceivedURI);
    }

    @Test
    public void configurationFallsBackToTheDefaultPathAndName() throws Exception {
        // The test expects this call to fall back to the default configuration file, whose
        // protected service URL is the reason the in-test server listens on 8090.
        PolicyEnforcementServiceConfiguration lConfig = PolicyEnforcementServiceConfiguration.load("", null);
        assertEquals("http://localhost:8090/wms", lConfig.getProtectedServiceURL());
        assertTrue(lConfig.getCapabilitiesURL().endsWith("/conf/pes/WSSv1_1_01Capabilities.xml"));
    }

    @Test
    public void forwardThroughTheProxyKeepsTheEndpointParameters() throws Exception {
        // The test expects the forward to honour the standard JVM proxy properties. The in-test
        // server on 8090 then acts as the proxy and records the absolute URI.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8090");
        try {
            Transferable lAnswer = new HttpGetRequestForward(new URL("http://wms.invalid/wms?MAP=a%20b"))
                    .forward(new Transferable(new Payload("REQUEST=GetMap&LAYERS=x%2Cy".getBytes("UTF-8"), null)));
            assertEquals(sAnswer, lAnswer.getPayload().toString());
            // The endpoint's own query comes first, with its %20 re-encoded as +. The forwarded
            // parameters keep their encoding, so x%2Cy stays as it is.
            assertEquals("http://wms.invalid/wms?MAP=a+b&REQUEST=GetMap&LAYERS=x%2Cy", sReceivedURI);
        } finally {
            // Cleared in finally so that a failed assertion cannot leave later tests going through
            // the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
