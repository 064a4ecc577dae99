/*
 * Reads the standard Java proxy system properties for a URL's protocol and turns them into
 * HttpClient proxy objects. It returns null when no proxy host or proxy user is set.
 */
package org.n52.security.util;

import java.net.URL;

import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Takes the proxy of a URL's protocol from the JVM's system properties, e.g. http.proxyHost.
 */
public class ProxyManager {

    public ProxyHost getProxyHost(URL pURL) {
        // For an https URL this reads https.proxyHost and https.proxyPort.
        String lHost = System.getProperty(pURL.getProtocol() + ".proxyHost");
        String lPort = System.getProperty(pURL.getProtocol() + ".proxyPort");
        if (lHost == null) {
            return null;
        }
        // A port that is not numeric throws NumberFormatException.
        return lPort == null ? new ProxyHost(lHost) : new ProxyHost(lHost, Integer.parseInt(lPort));
    }

    public UsernamePasswordCredentials getProxyCredentials(URL pURL) {
        String lUser = System.getProperty(pURL.getProtocol() + ".proxyUser");
        // Credentials are built only when a user is set; the password property may still be
        // absent.
        if (lUser == null) {
            return null;
        }
        return new UsernamePasswordCredentials(lUser,
                System.getProperty(pURL.getProtocol() + ".proxyPassword"));
    }
}
