/*
 * Small XML helpers. One creates a DOM parser; the other turns configuration Parameter elements
 * into an ordered name-to-text map, which AuthenticationModule uses for its users.
 */
package org.n52.security.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

    /**
     * A new, not namespace-aware builder on each call, so callers may set their own resolver.
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Maps the name attribute of each Parameter element to its text, in document order.
     */
    public static Map getParameters(NodeList pParameterNodes) {
        Map lParams = new LinkedHashMap();
        for (int i = 0; i < pParameterNodes.getLength(); i++) {
            // Every node must be an Element, or the cast throws ClassCastException.
            Element lParam = (Element) pParameterNodes.item(i);
            // A repeated name keeps the last text but its first position; getTextContent joins the
            // text of all descendants, so nested markup is flattened.
            lParams.put(lParam.getAttribute("name"), lParam.getTextContent());
        }
        return lParams;
    }
}
